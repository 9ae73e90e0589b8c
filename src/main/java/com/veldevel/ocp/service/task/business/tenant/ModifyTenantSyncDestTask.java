package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Points the synchronous log destination of a primary at SYNCHRONOUS_STANDBY_TENANT_ID, logging in
 * to it with the read-only login of the context (the user is replayed from the root primary). The
 * primary is the standby's own primary in the metadb, PRIMARY_TENANT_ID when it has none. With
 * TARGET_PROTECTION_MODE MAXIMUM_PERFORMANCE the destination is cleared instead.
 */
@Slf4j
public class ModifyTenantSyncDestTask implements Subtask {

    @Override
    public String getName() {
        return "Modify tenant sync destination";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(ctx.getLong(ContextKey.SYNCHRONOUS_STANDBY_TENANT_ID));
        // In a cascade the synchronous standby hangs below the root, not below the direct primary.
        ObTenantEntity primary = standby.getPrimaryTenant() != null ? standby.getPrimaryTenant()
                : tenantDaoManager.nullSafeGetTenant(ctx.getLong(ContextKey.PRIMARY_TENANT_ID));
        StandbyAccessor accessor = Beans.obAccessorFactory().createStandbyAccessor(primary.getId());
        String target = ctx.get(ContextKey.TARGET_PROTECTION_MODE);
        if (target != null && TenantProtectionMode.fromValue(target) == TenantProtectionMode.MAXIMUM_PERFORMANCE) {
            accessor.resetSyncStandbyDest();
            log.info("Cleared sync destination of tenant {}", primary.getName());
            return ctx;
        }
        accessor.setSyncStandbyDest(TenantTaskUtils.networkSource(ctx, standby));
        log.info("Sync destination of tenant {} is {}", primary.getName(), standby.getName());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
