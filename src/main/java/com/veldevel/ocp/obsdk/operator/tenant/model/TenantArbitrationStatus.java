/*
 * Lists a tenant's arbitration service states, including two transitional ones.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;

public enum TenantArbitrationStatus {
    DISABLED,
    ENABLED,
    ENABLING,
    DISABLING;

    /**
     * True only for ENABLED, not for ENABLING.
     */
    public boolean isEnabled() {
        return this == ENABLED;
    }
}
