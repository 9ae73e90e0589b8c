package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.internal.diag.ClusterStatusTransitionEvent;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Last step of the cluster operations: the cluster's status from its live state. A cluster that
 * answers is RUNNING; one that doesn't is STOPPED when none of its servers runs its process or
 * service (then onClusterStopped), else UNAVAILABLE. A change is published as a transition with the
 * failure to reach the cluster.
 */
@Slf4j
public abstract class AbstractUpdateObClusterStatusTask extends AbstractServerTask {

    private static final Set<ObServerStatus> STOPPED = EnumSet.of(ObServerStatus.PROCESS_STOPPED,
            ObServerStatus.SERVICE_STOPPED, ObServerStatus.PROCESS_STOPPING, ObServerStatus.SERVICE_STOPPING,
            ObServerStatus.DELETED);

    protected AbstractUpdateObClusterStatusTask() {
        super("Update ob cluster status", 120);
    }

    protected abstract Long getClusterId(Context context);

    /** The cluster's tenants can no longer be reached: they become UNAVAILABLE. */
    protected void onClusterStopped(Long clusterId) {
        List<Long> tenantIds = Beans.tenantDaoManager().listTenant(clusterId).stream().map(ObTenantEntity::getId)
                .collect(Collectors.toList());
        if (!tenantIds.isEmpty()) {
            Beans.tenantDaoManager().batchUpdateTenantStatus(tenantIds, TenantStatus.UNAVAILABLE);
        }
    }

    @Override
    public Context run(Context context) {
        Long clusterId = getClusterId(context);
        ObClusterEntity cluster = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        ObClusterStatus status;
        RuntimeException failure = null;
        try {
            Beans.userObOperatorFactory().tryGetObOperator(clusterId);
            status = ObClusterStatus.RUNNING;
        } catch (RuntimeException e) {
            log.warn("cluster {} not reachable: {}", cluster.getName(), e.getMessage());
            failure = e;
            boolean stopped = cluster.getServers().stream().map(ObServerEntity::getStatus).allMatch(STOPPED::contains);
            status = stopped ? ObClusterStatus.STOPPED : ObClusterStatus.UNAVAILABLE;
        }
        Beans.clusterDaoManager().updateCluster(clusterId, status);
        if (status != cluster.getStatus()) {
            BeanUtils.publishEvent(ClusterStatusTransitionEvent.builder().clusterId(clusterId)
                    .fromStatus(cluster.getStatus()).toStatus(status).exception(failure).build());
        }
        log.info("cluster {} is {}", cluster.getName(), status);
        if (status == ObClusterStatus.STOPPED) {
            onClusterStopped(clusterId);
        }
        return context;
    }
}
