/*
 * OcpException subtype for missing resources; both constructors pass the code and arguments up
 * unchanged, so the message is built by the base class.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;

/** Reports a resource that does not exist. */
public class NotFoundException extends OcpException {

    public NotFoundException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public NotFoundException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
