package com.veldevel.ocp.obsdk.enums;

/**
 * Protection level a cluster currently runs at; RESYNCHRONIZATION while a sync standby catches up.
 */
public enum ProtectionLevel {
    MAXIMUM_PERFORMANCE,
    MAXIMUM_AVAILABILITY,
    MAXIMUM_PROTECTION,
    RESYNCHRONIZATION,
    UNKNOWN;

    /** Matches the name, or the text the server shows (spaces for underscores), in any case. */
    public static ProtectionLevel fromValue(String value) {
        if (value != null) {
            String name = value.trim().replace(' ', '_').toUpperCase();
            for (ProtectionLevel e : values()) {
                if (e.name().equals(name)) {
                    return e;
                }
            }
        }
        return UNKNOWN;
    }
}
