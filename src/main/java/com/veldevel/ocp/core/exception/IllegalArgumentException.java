/*
 * OcpException subtype for invalid arguments; its simple name shadows
 * java.lang.IllegalArgumentException in this package and wherever it is imported.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;

/** Reports an argument that is not valid. */
public class IllegalArgumentException extends OcpException {

    public IllegalArgumentException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public IllegalArgumentException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
