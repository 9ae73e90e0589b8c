/*
 * Refreshes the metadb's record of every tenant of the cluster in CLUSTER_ID by handing that id to
 * the tenant sync service, then logs the id; rollback and cancel do nothing.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.TenantSyncService;

import lombok.extern.slf4j.Slf4j;

/**
 * Copies what the cluster (CLUSTER_ID) reports of all its tenants into the metadb.
 */
@Slf4j
public class SyncAllTenantInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Sync all tenant info";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        BeanUtils.getBean(TenantSyncService.class).syncAllTenant(clusterId);
        log.info("Synced all tenants of cluster {}", clusterId);
        return ctx;
    }

    /**
     * The sync is not reverted: rollback hands the context back unchanged.
     */
    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
