package com.veldevel.ocp.obsdk.enums;

/**
 * Whether a server reaches its arbitration service.
 */
public enum ObArbitrationStatus {
    ACTIVE,
    INACTIVE;

    public boolean isActive() {
        return this == ACTIVE;
    }
}
