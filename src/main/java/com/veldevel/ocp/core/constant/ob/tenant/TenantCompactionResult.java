package com.veldevel.ocp.core.constant.ob.tenant;

import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompaction;

/**
 * Outcome of a tenant's major compaction.
 */
public enum TenantCompactionResult {
    COMPACTING,
    SUCCESS,
    FAIL;

    /** FAIL when the compaction reports an error, SUCCESS when it is idle, else COMPACTING. */
    public static TenantCompactionResult fromCompaction(ObTenantCompaction compaction) {
        if (Boolean.TRUE.equals(compaction.getError())) {
            return FAIL;
        }
        return "IDLE".equalsIgnoreCase(compaction.getStatus()) ? SUCCESS : COMPACTING;
    }
}
