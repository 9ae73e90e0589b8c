/*
 * Puts one tenant into OPERATING status at the start of an alter flow and writes NORMAL back on
 * rollback. Both run and rollback resolve the id with the same ContextUtils.getLongValue call on
 * TENANT_ID and TENANT_IDS, so for the same context they act on the same tenant. Nothing else is
 * kept between the two calls.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Marks the tenant (TENANT_ID, or the branch element of TENANT_IDS) OPERATING; rollback sets it
 * back to NORMAL.
 */
@Slf4j
public class PrepareAlterTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare alter tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getLongValue(ctx, ContextKey.TENANT_ID, ContextKey.TENANT_IDS);
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        // The entity is read before updateStatus so that the log line below can still report the
        // status the tenant had before this task.
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        tenantDaoManager.updateStatus(tenantId, TenantStatus.OPERATING);
        log.info("Tenant {} is OPERATING, former status {}", tenant.getName(), tenant.getStatus());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        Long tenantId = ContextUtils.getLongValue(ctx, ContextKey.TENANT_ID, ContextKey.TENANT_IDS);
        // Rollback writes NORMAL whatever status the tenant had before run; the former status
        // logged by run is not restored.
        Beans.tenantDaoManager().updateStatus(tenantId, TenantStatus.NORMAL);
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
