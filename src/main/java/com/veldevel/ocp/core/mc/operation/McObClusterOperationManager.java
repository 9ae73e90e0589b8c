/*
 * Reads and writes the mc_ob_cluster rows through the repository and turns each entity into a
 * McObCluster by copying properties of matching name, so callers never hold entities. Writes first
 * look the row up by cluster name and obClusterId. Save inserts or overwrites, while the update
 * methods change only an existing row and do nothing when none matches.
 */
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.mc.entity.McObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.mc.repository.McObClusterRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The multi-cluster ob cluster records (table mc_ob_cluster), one per cluster name and obClusterId.
 */
@Component
@ConditionalOnProperty(name = "ocp.multi-cluster.enabled", havingValue = "true")
public class McObClusterOperationManager {

    @Autowired
    private McObClusterRepository repository;

    /** Null when there is none. */
    public McObCluster getPrimaryMcObClusterByName(String clusterName) {
        // Takes the first PRIMARY row for the name, in whatever order the repository returns them.
        return listObClusters(clusterName, ObClusterType.PRIMARY).stream().findFirst().orElse(null);
    }

    /** Null when there is none. */
    public McObCluster getMcObClusterByNameAndObClusterId(String clusterName, Long obClusterId) {
        return repository.findFirstByObClusterNameAndObClusterId(clusterName, obClusterId)
                .map(McObClusterOperationManager::toModel).orElse(null);
    }

    public List<McObCluster> listAllObClusters() {
        return toModels(repository.findAll());
    }

    public List<McObCluster> listObClusters(String clusterName) {
        return toModels(repository.findByObClusterName(clusterName));
    }

    public List<McObCluster> listObClusters(String clusterName, ObClusterType type) {
        return toModels(repository.findByObClusterNameAndType(clusterName, type));
    }

    public List<McObCluster> listObClustersByNameIn(Set<String> clusterNames) {
        // A null or empty set returns a new empty list without querying.
        return CollectionUtils.isEmpty(clusterNames) ? new ArrayList<>()
                : toModels(repository.findByObClusterNameIn(clusterNames));
    }

    /** Adds the record, or replaces the one of the same name and obClusterId. */
    public void saveMcObCluster(McObCluster cluster) {
        McObClusterEntity entity = repository
                .findFirstByObClusterNameAndObClusterId(cluster.getObClusterName(), cluster.getObClusterId())
                .orElseGet(McObClusterEntity::new);
        // Spring's copyProperties copies every property of matching name and type, null values
        // included, so a null field in the model clears the stored value instead of keeping it.
        BeanUtils.copyProperties(cluster, entity);
        repository.save(entity);
    }

    public void updateMcObClusterVersion(String clusterName, Long obClusterId, String obVersion) {
        repository.findFirstByObClusterNameAndObClusterId(clusterName, obClusterId).ifPresent(entity -> {
            entity.setObVersion(obVersion);
            repository.save(entity);
        });
    }

    /** Also records the cluster type when given (it changes on switchover and failover). */
    public void updateRootserverJson(String clusterName, Long obClusterId, String clusterType, String rootserverJson) {
        repository.findFirstByObClusterNameAndObClusterId(clusterName, obClusterId).ifPresent(entity -> {
            entity.setRootserverJson(rootserverJson);
            if (StringUtils.isNotEmpty(clusterType)) {
                // valueOf throws for a string that names no ObClusterType, and because this
                // happens before save, the rootserver json is not stored either.
                entity.setType(ObClusterType.valueOf(clusterType));
            }
            repository.save(entity);
        });
    }

    /**
     * Deletes only by both keys, so rows with the same name under another obClusterId stay.
     */
    public void deleteObCluster(String clusterName, Long obClusterId) {
        repository.deleteByObClusterNameAndObClusterId(clusterName, obClusterId);
    }

    private static List<McObCluster> toModels(List<McObClusterEntity> entities) {
        return entities.stream().map(McObClusterOperationManager::toModel).collect(Collectors.toList());
    }

    private static McObCluster toModel(McObClusterEntity entity) {
        McObCluster cluster = new McObCluster();
        // Entity properties with no matching model property are left out, and model properties
        // with no match stay null.
        BeanUtils.copyProperties(entity, cluster);
        return cluster;
    }
}
