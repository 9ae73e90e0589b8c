package com.veldevel.ocp.core.operation.status;

import java.util.Optional;

/**
 * Explains an exception of one kind (found anywhere in the cause chain) as a diagnosis.
 */
public interface ExceptionDiagnoser {

    Class<? extends Exception> getMainExceptionClass();

    Optional<? extends ExceptionDiagnosis> diagnose(Throwable exception);
}
