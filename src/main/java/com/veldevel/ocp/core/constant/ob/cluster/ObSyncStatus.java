package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Synchronization status of a cluster, as the ob cluster reports it ("DISABLED WITH READ ONLY").
 */
public enum ObSyncStatus {
    VALID,
    DISABLED,
    DISABLED_WITH_READ_ONLY,
    SYNCHRONIZING,
    UNKNOWN;

    /** The status of a reported value (spaces or underscores, any case); UNKNOWN when not known. */
    public static ObSyncStatus fromValue(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        String name = value.trim().replace(' ', '_');
        for (ObSyncStatus status : values()) {
            if (status.name().equalsIgnoreCase(name)) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
