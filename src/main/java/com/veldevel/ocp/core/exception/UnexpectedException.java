/*
 * OcpException subtype for states that should not occur; its constructors only forward the cause,
 * error code and arguments to the base class.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;

/** Reports a state that should not happen. */
public class UnexpectedException extends OcpException {

    public UnexpectedException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public UnexpectedException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
