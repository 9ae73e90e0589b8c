/*
 * Marks each tenant of TENANT_ID or TENANT_IDS as OPERATING in the metadb, writing only where the
 * status differs. Rollback sets every listed tenant to NORMAL.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds the tenant (each tenant of a batch) OPERATING while the task runs (the job already marked
 * it); rollback sets it back to NORMAL.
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
        // ContextUtils.getLongValues supplies the ids from TENANT_ID and TENANT_IDS, so one task
        // serves both a single tenant and a batch.
        for (Long tenantId : ContextUtils.getLongValues(ctx, ContextKey.TENANT_ID, ContextKey.TENANT_IDS)) {
            ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
            // Rows already OPERATING are left alone, so a re-run adds no writes. A missing tenant
            // fails the loop partway through, after earlier tenants were already updated.
            if (tenant.getStatus() != TenantStatus.OPERATING) {
                Beans.tenantDaoManager().updateStatus(tenant.getId(), TenantStatus.OPERATING);
            }
            log.info("Begin to operate tenant {}", tenant.getName());
        }
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Rollback writes NORMAL for every id regardless of the status each tenant had before run.
        ContextUtils.getLongValues(ctx, ContextKey.TENANT_ID, ContextKey.TENANT_IDS)
                .forEach(tenantId -> Beans.tenantDaoManager().updateStatus(tenantId, TenantStatus.NORMAL));
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
