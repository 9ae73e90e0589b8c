/*
 * Supplies agent configuration items for one host, for the agent config manager to call. It walks
 * the host's services, and on a service of the OB cluster type it finds the observer on that host
 * and its cluster. It then looks up that cluster's sql audit config, and the stored config is
 * turned into agent items by the sql audit manager service.
 */
package com.veldevel.ocp.obops.internal.sqlaudit;

import com.veldevel.ocp.compute.agent.HostAgentConfigManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterSqlAuditConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterSqlAuditConfigRepository;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SqlAuditHostPropertiesProvider implements HostAgentConfigManager.HostPropertiesProvider {

    @Autowired
    private ObClusterSqlAuditConfigRepository sqlAuditConfigRepository;

    @Autowired
    private SqlAuditManagerServiceImpl sqlAuditManagerServiceImpl;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Override
    public List<ConfigItem> propertiesByHost(HostEntity host) {
        log.info("modify hostId: {} agent sql audit config", host.getId());
        // The first OB_CLUSTER service whose cluster has a stored audit config decides the result.
        // If no config is found, the loop goes on, and any later OB_CLUSTER service repeats the
        // same host-based lookup.
        for (HostServiceEntity serviceEntity : host.getServices()) {
            HostServiceType hostType = serviceEntity.getType();
            if (hostType.equals(HostServiceType.OB_CLUSTER)) {
                ObServerEntity obServer = clusterDaoManager.nullSafeGetObServerByHostId(host.getId());
                Long clusterId = obServer.getCluster().getId();
                Optional<ObClusterSqlAuditConfigEntity> entity = sqlAuditConfigRepository.findByClusterId(clusterId);
                if (entity.isPresent()) {
                    return sqlAuditManagerServiceImpl.getSqlAuditAgentConfigItems(entity.get(), false);
                }
            }
        }
        // Hosts with no OB_CLUSTER service, or whose cluster has no audit config, contribute no
        // items.
        return Collections.emptyList();
    }
}
