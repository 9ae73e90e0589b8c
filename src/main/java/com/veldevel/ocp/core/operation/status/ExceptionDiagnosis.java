/*
 * Describes a diagnosed exception as a type string, an error code with its arguments, and a
 * message made of reason and action i18n keys with their own arguments; the nested class is a
 * plain Lombok data holder with a builder and both constructors.
 */
package com.veldevel.ocp.core.operation.status;

import com.veldevel.ocp.core.i18n.ErrorCode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

public interface ExceptionDiagnosis {

    String getType();

    ErrorCode getErrorCode();

    Object[] getArgs();

    ExceptionDiagnosisMessage getDiagnosisMessage();

    /**
     * i18n keys (with their arguments) of the reason and of the suggested action.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    class ExceptionDiagnosisMessage {

        private String reasonKey;

        private Object[] reasonArgs;

        private String actionKey;

        private Object[] actionArgs;
    }
}
