package com.veldevel.ocp.core.constant.ob.tenant;

import java.util.List;

import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;

/**
 * Log restore state of a standby tenant.
 */
public enum TenantRestoreStatus {
    NORMAL,
    SUSPEND,
    ABNORMAL;

    /**
     * From the log streams' restore statuses: SUSPEND when any stream's restore is suspended,
     * NORMAL when all are normal (or there is none), otherwise ABNORMAL.
     */
    public static TenantRestoreStatus fromObLsLogRestoreStatusList(List<ObLsLogRestoreStatus> statuses) {
        if (statuses == null || statuses.isEmpty()) {
            return NORMAL;
        }
        if (statuses.stream().anyMatch(s -> s.getSyncStatus() == ObLsLogRestoreStatus.SyncStatus.RESTORE_SUSPEND)) {
            return SUSPEND;
        }
        return statuses.stream().allMatch(s -> s.getSyncStatus() != null && s.getSyncStatus().isNormal())
                ? NORMAL : ABNORMAL;
    }
}
