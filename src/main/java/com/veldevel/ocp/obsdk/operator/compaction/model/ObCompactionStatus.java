package com.veldevel.ocp.obsdk.operator.compaction.model;

/**
 * Major compaction state of a cluster or zone.
 */
public enum ObCompactionStatus {
    IDLE,
    MERGING,
    TIMEOUT,
    ERROR;

    /** null for a value that is none of these */
    public static ObCompactionStatus fromValue(String value) {
        for (ObCompactionStatus status : values()) {
            if (status.name().equalsIgnoreCase(value)) {
                return status;
            }
        }
        return null;
    }
}
