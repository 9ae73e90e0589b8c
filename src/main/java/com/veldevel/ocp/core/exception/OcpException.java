package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.I18nService;

import lombok.Getter;

/**
 * Base of the platform's exceptions: carries an error code and its arguments; the message is
 * the code's English text filled with the arguments.
 */
@Getter
public class OcpException extends RuntimeException {

    private final ErrorCode errorCode;
    private final Object[] args;

    public OcpException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public OcpException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(I18nService.message(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }
}
