/*
 * Swaps the roles recorded in metadata after a switchover: the old primary tenant becomes STANDBY
 * and the old standby becomes PRIMARY. Both ids come from the context. Once both updates are
 * written, an event tells the system to refresh the cached cluster data for both tenants'
 * clusters. Rollback and cancel do nothing, so a partial update stays as written.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SwitchoverUpdateTenantRoleTask implements Subtask {

    @Override
    public String getName() {
        return "Update tenant role in meta";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        Long primaryTenantId = ContextUtils.getContextLongValue(ctx, ContextKey.PRIMARY_TENANT_ID);
        Long standbyTenantId = ContextUtils.getContextLongValue(ctx, ContextKey.STANDBY_TENANT_ID);
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        log.info("Begin to update primary tenant {} role to STANDBY", primaryTenantId);
        // The primary is demoted before the standby is promoted, so a failure between the two
        // leaves both tenants recorded as STANDBY and never both as PRIMARY. The two updates are
        // separate calls, and the first is not undone if the second fails.
        tenantDaoManager.updateRole(primaryTenantId, TenantRole.STANDBY);
        log.info("Success to update primary tenant {} role to STANDBY", primaryTenantId);

        log.info("Begin to update standby tenant {} role to PRIMARY", standbyTenantId);
        tenantDaoManager.updateRole(standbyTenantId, TenantRole.PRIMARY);
        log.info("SUCCESS to update standby tenant {} role to PRIMARY", standbyTenantId);
        // The event is sent only after both role updates succeed, so a failure in either update
        // means no cache refresh.
        publishRefreshConfigServerEvent(primaryTenantId, standbyTenantId);
        return ctx;
    }

    /**
     * Looks up both tenants again, failing if either is missing, to get their cluster names. The
     * refresh is published through the distributed publisher rather than handled locally.
     */
    private void publishRefreshConfigServerEvent(Long primaryTenantId, Long standbyTenantId) {
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        ObTenantEntity primary = tenantDaoManager.nullSafeGetTenant(primaryTenantId);
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(standbyTenantId);
        DistributedEventPublisher publisher = BeanUtils.getBean(DistributedEventPublisher.class);
        // When both tenants are in the same cluster, the list holds that cluster's name twice.
        publisher.publishEvent(new RefreshClusterCacheEvent(
                Arrays.asList(primary.getObCluster().getName(), standby.getObCluster().getName())));
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }

}
