/*
 * Extends the shared cluster status subtask in two ways. It reads the cluster id from either of
 * two context keys. When the cluster is stopped, it publishes one UNAVAILABLE transition event per
 * tenant and then hands off to the base class's own handling.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.internal.diag.ObObservation;
import com.veldevel.ocp.obops.internal.diag.TenantStatusTransitionEvent;
import com.veldevel.ocp.obops.internal.tenant.TenantDaoManagerImpl;
import com.veldevel.ocp.service.task.business.cluster.AbstractUpdateObClusterStatusTask;

import java.util.List;

import org.apache.commons.lang3.Validate;

public class UpdateObClusterStatusTask extends AbstractUpdateObClusterStatusTask {

    @Override
    protected Long getClusterId(Context context) {
        // The value is looked up under both keys. A null result makes Validate.notNull throw
        // NullPointerException, and a value that is not a single number makes parseLong throw
        // NumberFormatException.
        String clusterIdStr = context.get(ContextKey.CLUSTER_ID.getValue(), ContextKey.CLUSTER_IDS.getValue());
        Validate.notNull(clusterIdStr);
        return Long.parseLong(clusterIdStr);
    }

    @Override
    protected void onClusterStopped(Long clusterId) {
        TenantDaoManagerImpl tenantDaoManager = BeanUtils.getBean(TenantDaoManagerImpl.class);
        // Each event's fromStatus is the tenant status read here, before super runs.
        List<ObTenantEntity> tenantEntities = tenantDaoManager.listTenant(clusterId);
        for (ObTenantEntity tenantEntity : tenantEntities) {
            BeanUtils.publishEvent(TenantStatusTransitionEvent.builder()
                    .tenantId(tenantEntity.getId())
                    .fromStatus(tenantEntity.getStatus())
                    .toStatus(TenantStatus.UNAVAILABLE)
                    .observation(ObObservation.tenant().clusterStopped())
                    .build());
        }
        // The base class's stop handling runs only after every tenant event has been published.
        super.onClusterStopped(clusterId);
    }

}
