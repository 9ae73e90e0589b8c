package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds the tenant OPERATING while the task runs (the job already marked it); rollback sets it
 * back to NORMAL.
 */
@Slf4j
public class PrepareOperateTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare operate tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity tenant = TenantTaskUtils.tenant(ctx);
        if (tenant.getStatus() != TenantStatus.OPERATING) {
            Beans.tenantDaoManager().updateStatus(tenant.getId(), TenantStatus.OPERATING);
        }
        log.info("Begin to operate tenant {}", tenant.getName());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        Beans.tenantDaoManager().updateStatus(TenantTaskUtils.tenantId(ctx), TenantStatus.NORMAL);
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
