package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Clears the synchronous log destination of the tenant (TENANT_ID) that becomes an independent
 * primary, so it waits for no former peer.
 */
@Slf4j
public class ResetTenantSyncDestTask implements Subtask {

    @Override
    public String getName() {
        return "Reset tenant sync destination";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity tenant = TenantTaskUtils.tenant(ctx);
        Beans.obAccessorFactory().createStandbyAccessor(tenant.getId()).resetSyncStandbyDest();
        log.info("Cleared sync destination of tenant {}", tenant.getName());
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
