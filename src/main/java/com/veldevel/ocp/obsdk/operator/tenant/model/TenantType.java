package com.veldevel.ocp.obsdk.operator.tenant.model;

/**
 * SYS is the cluster's sys tenant, META the meta tenant of a user tenant.
 */
public enum TenantType {
    SYS,
    USER,
    META;
}
