package com.veldevel.ocp.core.constant.ob.tenant;

/**
 * Tenant modes a system variable applies to.
 */
public enum CompatibleType {
    ALL,
    MYSQL,
    ORACLE;

    /** True when a setting of this type does not apply to tenants of the mode. */
    public boolean incompatibleWith(TenantMode mode) {
        return this != ALL && !name().equals(String.valueOf(mode));
    }
}
