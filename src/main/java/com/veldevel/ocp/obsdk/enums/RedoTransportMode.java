package com.veldevel.ocp.obsdk.enums;

/**
 * How redo reaches a standby cluster.
 */
public enum RedoTransportMode {
    SYNC,
    ASYNC,
    UNKNOWN;

    /** Matches the name, or the text the server shows (spaces for underscores), in any case. */
    public static RedoTransportMode fromValue(String value) {
        if (value != null) {
            String name = value.trim().replace(' ', '_').toUpperCase();
            for (RedoTransportMode e : values()) {
                if (e.name().equals(name)) {
                    return e;
                }
            }
        }
        return UNKNOWN;
    }
}
