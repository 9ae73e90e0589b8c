package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Where collected SQL audit records are shipped.
 */
public enum SqlAuditStorageType {
    SLS,
    ES
}
