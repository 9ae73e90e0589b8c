package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Statuses of an ob cluster in the metadb.
 */
public enum ObClusterStatus {
    CREATING,
    RUNNING,
    OPERATING,
    STOPPED,
    UNAVAILABLE,
    SWITCHOVER,
    FAILOVER,
    TAKINGOVER,
    MOVED_OUT,
    ABANDONED;

    public String getValue() {
        return name();
    }

    public boolean isRunning() {
        return this == RUNNING;
    }

    public boolean isUnavailable() {
        return this == UNAVAILABLE;
    }

    /** False while the cluster is not there to connect to: being created, stopped or gone. */
    public boolean canBeConnected() {
        return this != CREATING && this != STOPPED && this != MOVED_OUT && this != ABANDONED;
    }

    /** True while an operation on the cluster is under way. */
    public boolean isInOperation() {
        return this == CREATING || this == OPERATING || this == SWITCHOVER || this == FAILOVER
                || this == TAKINGOVER;
    }

    /** The status of a name, any case; null when unknown. */
    public static ObClusterStatus fromValue(String value) {
        for (ObClusterStatus status : values()) {
            if (status.name().equalsIgnoreCase(value)) {
                return status;
            }
        }
        return null;
    }
}
