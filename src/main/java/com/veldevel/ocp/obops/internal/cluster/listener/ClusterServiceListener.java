/*
 * Reacts to Spring application events about clusters. On a cluster deletion it removes the
 * cluster's parameter-change and compaction records and deletes the organization resources of its
 * tenants and then of the cluster. It then publishes distributed events, keyed by cluster name, to
 * refresh the cluster cache and invalidate the cached version, and finally takes the exporter
 * offline on each server's host. The same class handles the invalidate-version event by clearing
 * the cached version in ObConnectTemplate for every cluster name the event carries.
 */
package com.veldevel.ocp.obops.internal.cluster.listener;

import com.veldevel.ocp.common.lang.function.Safety;
import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.obops.cluster.event.DeleteClusterEvent;
import com.veldevel.ocp.obops.cluster.event.InvalidateObVersionEvent;
import com.veldevel.ocp.obops.internal.cluster.CompactionDaoManagerImpl;
import com.veldevel.ocp.obops.parameter.ClusterParameterService;
import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ClusterServiceListener {

    @Autowired
    private ClusterParameterService clusterParameterService;
    @Autowired
    private CompactionDaoManagerImpl compactionDaoManager;
    @Autowired
    private OrganizationService organizationService;
    @Autowired
    private DistributedEventPublisher distributedEventPublisher;
    @Autowired
    private HostAgentService hostAgentService;

    @EventListener
    public void onDeleteClusterEvent(DeleteClusterEvent event) {
        // The id drives the record and resource deletions, while the later events use the cluster
        // entity's name instead.
        Long clusterId = event.getClusterId();
        log.info("detect cluster been deleted, begin to delete parameter change and compaction info, clusterId={}",
                clusterId);
        clusterParameterService.deleteParameterChangeRecord(clusterId);
        compactionDaoManager.deleteCompactionInfo(clusterId);
        // Tenant resources are removed before the cluster resource. A null tenant list skips
        // straight to the cluster.
        List<ObTenantEntity> tenants = event.getClusterEntity().getTenants();
        if (tenants != null) {
            tenants.forEach(t -> organizationService.deleteResource(ResourceType.TENANT, t.getId()));
        }
        organizationService.deleteResource(ResourceType.CLUSTER, clusterId);
        // Both published events carry only the cluster name, so receivers key their caches on name
        // rather than id.
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(event.getClusterEntity().getName()));
        log.info("detect parameter change and compaction info finished, clusterId={}", clusterId);
        distributedEventPublisher.publishEvent(new InvalidateObVersionEvent(event.getClusterEntity().getName()));
        List<ObServerEntity> servers = event.getClusterEntity().getServers();
        // Offlining runs last, after the metadata cleanup and both events. There is one
        // Safety.safeExecute call per server, each using that server's host id and the OB_CLUSTER
        // service type.
        servers.forEach(server -> Safety.safeExecute(
                () -> hostAgentService.offlineExporter(server.getHostId(), HostServiceType.OB_CLUSTER)));
    }

    @EventListener
    public void onInvalidObClusterVersionEvent(InvalidateObVersionEvent event) {
        log.info("Receive invalidate ob version event, clusters:{}", event.getClusterNames());
        // A null or empty name collection skips invalidation, but both log lines are still
        // written.
        if (CollectionUtils.isNotEmpty(event.getClusterNames())) {
            event.getClusterNames().forEach(ObConnectTemplate::invalidateObVersion);
        }
        log.info("Invalidate ob version success, clusters:{}", event.getClusterNames());
    }
}
