package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Which tenants' SQL audit is collected: all, the listed ones, or all but the listed ones.
 */
public enum SqlAuditCollectMode {
    ALL,
    SPECIFIED,
    EXCLUSION
}
