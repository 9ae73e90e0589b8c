/*
 * Writes a single status into the metadb row of the tenant. The status comes from the context as a
 * name and is not checked against the cluster.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Sets the tenant (TENANT_ID or the branch element of TENANT_IDS) to TARGET_TENANT_STATUS, NORMAL
 * when none is given.
 */
@Slf4j
public class UpdateTenantStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Update tenant status";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = TenantTaskUtils.tenantId(ctx);
        String target = ctx.get(ContextKey.TARGET_TENANT_STATUS);
        // A missing key means NORMAL. Any other value must spell an enum constant exactly, case
        // included, or valueOf throws IllegalArgumentException before the metadb is touched.
        TenantStatus status = target == null ? TenantStatus.NORMAL : TenantStatus.valueOf(target);
        Beans.tenantDaoManager().updateStatus(tenantId, status);
        log.info("Tenant {} status set to {}", tenantId, status);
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
