/*
 * Pulls the cluster's current view of one tenant into the metadb by passing its id to the tenant
 * sync service; rollback and cancel do nothing.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantSyncService;

import lombok.extern.slf4j.Slf4j;

/**
 * Copies what the cluster reports of the new tenant (TENANT_ID) into the metadb.
 */
@Slf4j
public class SyncTenantInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Sync tenant info";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        // Uses TENANT_ID, or the current element of TENANT_IDS when the step is split over several
        // tenants, so one class serves both cases.
        Long tenantId = TenantTaskUtils.tenantId(ctx);
        BeanUtils.getBean(TenantSyncService.class).syncTenant(tenantId);
        log.info("Synced tenant {} from its cluster", tenantId);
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
