package com.veldevel.ocp.obsdk.accessor.standby.model;

/**
 * Where a standby tenant reads log from: a primary over the network (SERVICE) or a log archive
 * (LOCATION).
 */
public enum ObLogRestoreType {
    SERVICE,
    LOCATION;
}
