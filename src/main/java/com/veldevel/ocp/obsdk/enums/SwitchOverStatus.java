package com.veldevel.ocp.obsdk.enums;

/**
 * Switchover status of a cluster, as in "TO STANDBY".
 */
public enum SwitchOverStatus {
    NOT_ALLOWED,
    TO_PRIMARY,
    TO_STANDBY,
    SWITCHOVER_SWITCHING,
    FAILOVER_SWITCHING,
    DISCONNECTING,
    UNKNOWN;

    /** Matches the name, or the text the server shows (spaces for underscores), in any case. */
    public static SwitchOverStatus fromValue(String value) {
        if (value != null) {
            String name = value.trim().replace(' ', '_').toUpperCase();
            for (SwitchOverStatus e : values()) {
                if (e.name().equals(name)) {
                    return e;
                }
            }
        }
        return UNKNOWN;
    }
}
