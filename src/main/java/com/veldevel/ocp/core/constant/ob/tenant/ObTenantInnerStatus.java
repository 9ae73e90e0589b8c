package com.veldevel.ocp.core.constant.ob.tenant;

/**
 * Tenant statuses as the ob cluster reports them.
 */
public enum ObTenantInnerStatus {
    NORMAL,
    CREATING,
    RESTORE,
    DROPPING;

    /** True for a restoring tenant ("RESTORE", any case). */
    public static boolean isRestore(String status) {
        return RESTORE.name().equalsIgnoreCase(status);
    }
}
