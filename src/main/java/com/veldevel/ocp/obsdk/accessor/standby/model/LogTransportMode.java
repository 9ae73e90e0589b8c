package com.veldevel.ocp.obsdk.accessor.standby.model;

/**
 * How a standby tenant gets its primary's log: over the network, or from the log backup.
 */
public enum LogTransportMode {
    LOG_BACKUP,
    NETWORK;
}
