/*
 * Marks a cluster as MOVED_OUT in metadata. For OB versions that pass versionSupportServiceName,
 * it also marks all of the cluster's tenants MOVED_OUT in one batch update. The cluster status is
 * written before the entity is reloaded for the version check. rollback returns the context
 * unchanged and prohibitRollback returns true.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.util.TenantValidateUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

public class UpdateMovedOutStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Update moved out status";
    }
    
    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        // The cluster status is written first, whatever the outcome of the version check below.
        clusterDaoManager.updateCluster(clusterId, ObClusterStatus.MOVED_OUT);
        
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        // Tenant statuses change only when the cluster's OB version passes this check. Otherwise
        // tenants keep their current status.
        if (TenantValidateUtils.versionSupportServiceName(cluster.getObVersion())) {
            TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
            // Collects the id of every tenant attached to the cluster. If there are none, an empty
            // list is passed to the batch update.
            List<Long> tenantIdList = cluster.getTenants().stream()
                    .map(ObTenantEntity::getId)
                    .collect(Collectors.toList());
            tenantDaoManager.batchUpdateTenantStatus(tenantIdList, TenantStatus.MOVED_OUT);
        }
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public void cancel() {}

}
