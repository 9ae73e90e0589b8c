package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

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
        for (Long tenantId : tenantIds(ctx)) {
            ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
            if (tenant.getStatus() != TenantStatus.OPERATING) {
                Beans.tenantDaoManager().updateStatus(tenant.getId(), TenantStatus.OPERATING);
            }
            log.info("Begin to operate tenant {}", tenant.getName());
        }
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        tenantIds(ctx).forEach(tenantId -> Beans.tenantDaoManager().updateStatus(tenantId, TenantStatus.NORMAL));
        return ctx;
    }

    /** TENANT_ID; without one (a batch), each tenant of TENANT_IDS. */
    private static List<Long> tenantIds(Context ctx) {
        return ctx.contains(ContextKey.TENANT_ID) ? List.of(TenantTaskUtils.tenantId(ctx))
                : ctx.getList(ContextKey.TENANT_IDS).stream().map(Long::valueOf).collect(Collectors.toList());
    }

    @Override
    public void cancel() {
    }
}
