package com.veldevel.ocp.obsdk.enums;

/**
 * Protection mode of a cluster.
 */
public enum ProtectionMode {
    MAXIMUM_PERFORMANCE,
    MAXIMUM_AVAILABILITY,
    MAXIMUM_PROTECTION,
    UNKNOWN;

    /** Matches the name, or the text the server shows (spaces for underscores), in any case. */
    public static ProtectionMode fromValue(String value) {
        if (value != null) {
            String name = value.trim().replace(' ', '_').toUpperCase();
            for (ProtectionMode e : values()) {
                if (e.name().equals(name)) {
                    return e;
                }
            }
        }
        return UNKNOWN;
    }
}
