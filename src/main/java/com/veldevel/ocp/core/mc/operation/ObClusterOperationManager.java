/*
 * Gives read access to the ob clusters, zones and servers recorded in this platform cluster's
 * metadb, and writes cluster status and sync status through ClusterDaoManager. Lookups by local
 * cluster id go to the repositories, while getObClusterStatus finds the cluster by name and
 * obClusterId instead.
 */
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneOverview;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObZoneRepository;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The ob clusters in the metadb of a platform cluster, as other platform clusters see them.
 */
@Component
@ConditionalOnProperty(name = "ocp.multi-cluster.enabled", havingValue = "true")
public class ObClusterOperationManager {

    @Autowired
    private ObClusterRepository obClusterRepository;
    @Autowired
    private ObZoneRepository obZoneRepository;
    @Autowired
    private ObServerRepository obServerRepository;
    @Autowired
    private ClusterDaoManager clusterDaoManager;

    public Optional<ObClusterEntity> getObClusterEntity(Long clusterId) {
        return obClusterRepository.findById(clusterId);
    }

    public Optional<ObClusterOverview> getObClusterOverview(Long clusterId) {
        // ofNullable turns a null from the overview query into an empty Optional, matching the
        // Optional that findById gives getObClusterEntity.
        return Optional.ofNullable(obClusterRepository.findOverviewById(clusterId));
    }

    /** Null when the cluster is not in this metadb. */
    public ObClusterStatus getObClusterStatus(String clusterName, Long obClusterId) {
        // Maps the found cluster to its status; when ClusterDaoManager finds none, the result is
        // null rather than an empty Optional.
        return clusterDaoManager.getByNameAndObClusterId(clusterName, obClusterId).map(ObClusterEntity::getStatus)
                .orElse(null);
    }

    public List<ObServerOverview> listObServerOverviews(Long clusterId) {
        // Overviews are keyed by the local cluster id, not by name or obClusterId.
        return obServerRepository.findOverviewByClusterId(clusterId);
    }

    public List<ObZoneOverview> listObZoneOverviews(Long clusterId) {
        return obZoneRepository.findOverviewByClusterId(clusterId);
    }

    public void updateCluster(Long clusterId, ObClusterStatus status) {
        clusterDaoManager.updateCluster(clusterId, status);
    }

    public void updateClusterSyncStatus(Long clusterId, ObSyncStatus syncStatus) {
        clusterDaoManager.updateClusterSyncStatus(clusterId, syncStatus);
    }
}
