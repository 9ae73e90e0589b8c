/*
 * Whether a service name is valid or disabled; isDisabled tests for the latter.
 */
package com.veldevel.ocp.core.constant.ob.tenant;

public enum ServiceNameStatus {
    VALID,
    DISABLED;

    public boolean isDisabled() {
        return this == DISABLED;
    }
}
