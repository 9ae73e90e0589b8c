/*
 * OcpException subtype for slow operations; unlike java.util.concurrent.TimeoutException it is
 * unchecked, because it extends RuntimeException through OcpException.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;

/** Reports an operation that took too long. */
public class TimeoutException extends OcpException {

    public TimeoutException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public TimeoutException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
