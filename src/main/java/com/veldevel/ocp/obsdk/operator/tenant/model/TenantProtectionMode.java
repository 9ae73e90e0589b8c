package com.veldevel.ocp.obsdk.operator.tenant.model;

/**
 * Protection mode of a tenant; the same values also describe its current protection level.
 */
public enum TenantProtectionMode {
    MAXIMUM_PERFORMANCE("MAXIMUM PERFORMANCE"),
    MAXIMUM_AVAILABILITY("MAXIMUM AVAILABILITY"),
    MAXIMUM_PROTECTION("MAXIMUM PROTECTION"),
    /** Level of a sync mode while the standby catches up. */
    RESYNCHRONIZATION("RESYNCHRONIZATION"),
    /** Mode while a switch to MAXIMUM_PROTECTION is under way. */
    PRE_MAXIMUM_PROTECTION("PRE MAXIMUM PROTECTION"),
    UNKNOWN("UNKNOWN");

    private final String value;

    TenantProtectionMode(String value) {
        this.value = value;
    }

    /** The value as the server shows and takes it, e.g. "MAXIMUM PERFORMANCE". */
    public String getValue() {
        return value;
    }

    /** The protection level this mode runs at once the standbys are in sync. */
    public TenantProtectionMode getLevel() {
        return this == PRE_MAXIMUM_PROTECTION ? MAXIMUM_PROTECTION : this;
    }

    /** Whether the primary waits for standbys to receive its log. */
    public boolean isInStrongSync() {
        return this == MAXIMUM_AVAILABILITY || this == MAXIMUM_PROTECTION;
    }

    public static TenantProtectionMode fromValue(String value) {
        for (TenantProtectionMode mode : values()) {
            if (mode.value.equalsIgnoreCase(value) || mode.name().equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return UNKNOWN;
    }
}
