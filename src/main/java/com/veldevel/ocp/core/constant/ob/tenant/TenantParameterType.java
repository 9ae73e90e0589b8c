/*
 * Tells whether a tenant setting is a tenant parameter or a system variable.
 */
package com.veldevel.ocp.core.constant.ob.tenant;

public enum TenantParameterType {
    OB_TENANT_PARAMETER,
    OB_SYSTEM_VARIABLE
}
