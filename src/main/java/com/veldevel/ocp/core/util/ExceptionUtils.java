/*
 * Guard helpers that throw a platform exception when their condition is false and return normally
 * otherwise. The newException methods only build an exception: either the error code picks the
 * type itself, or a given class is created by reflection.
 */
package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;

/**
 * Checks that throw the platform exceptions when a condition does not hold.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    public static void require(boolean expression, ErrorCode errorCode, Object... args) {
        if (!expression) {
            throw new BadRequestException(errorCode, args);
        }
    }

    public static void illegalArgs(boolean expression, ErrorCode errorCode, Object... args) {
        if (!expression) {
            throw new IllegalArgumentException(errorCode, args);
        }
    }

    /**
     * Without a specific code, the free-text message becomes the single argument of
     * COMMON_ILLEGAL_ARGUMENT.
     */
    public static void illegalArgs(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, message);
        }
    }

    public static void notFound(boolean expression, ErrorCode errorCode, Object... args) {
        if (!expression) {
            throw new NotFoundException(errorCode, args);
        }
    }

    public static void unExpected(boolean expression, ErrorCode errorCode, Object... args) {
        if (!expression) {
            throw new UnexpectedException(errorCode, args);
        }
    }

    /** A null expression counts as false; the messages are joined into the error text. */
    public static void unExpected(Boolean expression, String... messages) {
        // Boolean.TRUE.equals avoids unboxing, so null does not throw NullPointerException here.
        // For example, messages "a" and "b" give the text "a: b".
        if (!Boolean.TRUE.equals(expression)) {
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, String.join(": ", messages));
        }
    }

    /**
     * Always throws, with the exception type that newException chooses for the code.
     */
    public static void throwException(ErrorCode errorCode, Object... args) {
        throw newException(errorCode, args);
    }

    public static OcpException newException(ErrorCode errorCode, Object... args) {
        // An ErrorCodes constant builds its own exception type; any other ErrorCode implementation
        // falls back to BadRequestException.
        if (errorCode instanceof ErrorCodes) {
            return ((ErrorCodes) errorCode).exception(args);
        }
        return new BadRequestException(errorCode, args);
    }

    public static <T extends OcpException> T newException(Class<T> type, ErrorCode errorCode, Object... args) {
        try {
            // Needs a public (ErrorCode, Object[]) constructor, and the varargs array is passed as
            // that single argument. A missing constructor, or one that throws, is wrapped in
            // UnexpectedException with the same code and arguments.
            return type.getConstructor(ErrorCode.class, Object[].class).newInstance(errorCode, args);
        } catch (ReflectiveOperationException e) {
            throw new UnexpectedException(e, errorCode, args);
        }
    }

    public static String getRootCauseMessage(Throwable throwable) {
        // Delegates to commons-lang, whose text names the class of the root cause followed by its
        // message.
        return org.apache.commons.lang3.exception.ExceptionUtils.getRootCauseMessage(throwable);
    }
}
