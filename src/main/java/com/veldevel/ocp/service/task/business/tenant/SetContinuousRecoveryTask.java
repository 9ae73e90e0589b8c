package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Lets the new standby (TENANT_ID) replay its primary's log with no end point, as a standby must
 * (a restored tenant stops at its restore point otherwise).
 */
@Slf4j
public class SetContinuousRecoveryTask implements Subtask {

    @Override
    public String getName() {
        return "Set continuous recovery";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity tenant = TenantTaskUtils.tenant(ctx);
        Beans.obAccessorFactory().createStandbyAccessor(tenant.getId()).recoverStandbyUntilUnlimited();
        log.info("Tenant {} recovers until unlimited", tenant.getName());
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
