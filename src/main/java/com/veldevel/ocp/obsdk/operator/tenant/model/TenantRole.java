/*
 * Lists the roles a tenant can hold, such as primary or standby.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;

public enum TenantRole {
    PRIMARY,
    STANDBY,
    RESTORE,
    CLONE;
}
