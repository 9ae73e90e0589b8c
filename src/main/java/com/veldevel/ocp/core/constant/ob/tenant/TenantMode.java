package com.veldevel.ocp.core.constant.ob.tenant;

/**
 * Compatibility modes of a tenant, each with its administrator user.
 */
public enum TenantMode {
    MYSQL("root"),
    ORACLE("SYS");

    private final String superUser;

    TenantMode(String superUser) {
        this.superUser = superUser;
    }

    public String getSuperUser() {
        return superUser;
    }
}
