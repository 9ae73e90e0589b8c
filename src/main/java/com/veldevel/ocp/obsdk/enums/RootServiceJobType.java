package com.veldevel.ocp.obsdk.enums;

/**
 * Root service jobs that change a tenant's resources or locality.
 */
public enum RootServiceJobType {
    ALTER_RESOURCE_TENANT_UNIT_NUM,
    ALTER_TENANT_LOCALITY,
    SHRINK_RESOURCE_POOL_UNIT_NUM;
}
