package com.veldevel.ocp.core.i18n;

/**
 * An error that can be reported to a user: a stable code and the i18n key of its message.
 */
public interface ErrorCode {

    String getCode();

    String getKey();
}
