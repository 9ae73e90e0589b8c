/*
 * Lifecycle statuses of an ob server; isRunning is true for RUNNING alone and false for every
 * other state.
 */
package com.veldevel.ocp.core.constant.ob.cluster;

public enum ObServerStatus {
    CREATING,
    RUNNING,
    STARTING,
    SERVICE_STOPPING,
    SERVICE_STOPPED,
    PROCESS_STOPPING,
    PROCESS_STOPPED,
    RESTARTING,
    REINSTALLING,
    UNAVAILABLE,
    DELETING,
    DELETED;

    public boolean isRunning() {
        return this == RUNNING;
    }
}
