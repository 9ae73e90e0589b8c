/*
 * Lifecycle statuses of a zone, as plain constants with no fields or helpers.
 */
package com.veldevel.ocp.core.constant.ob.cluster;

public enum ObZoneStatus {
    CREATING,
    RUNNING,
    OPERATING,
    STARTING,
    STOPPING,
    RESTARTING,
    STOPPED,
    SERVICE_STOPPED,
    UNAVAILABLE,
    DELETING,
    DELETED
}
