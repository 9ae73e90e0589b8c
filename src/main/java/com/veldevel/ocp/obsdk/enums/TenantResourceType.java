/*
 * Maps resource names from the tenant resource limits to a fixed set of kinds.
 */
package com.veldevel.ocp.obsdk.enums;

/**
 * Resource names of the tenant resource limits.
 */
public enum TenantResourceType {
    CPU,
    MEMORY,
    LOG_DISK,
    DATA_DISK,
    MAX_SESSION_NUM,
    OTHER;

    /**
     * Compares against each constant name ignoring case, so "log_disk" gives LOG_DISK; null or any
     * unknown name falls back to OTHER.
     */
    public static TenantResourceType fromString(String resourceName) {
        for (TenantResourceType type : values()) {
            if (type.name().equalsIgnoreCase(resourceName)) {
                return type;
            }
        }
        return OTHER;
    }
}
