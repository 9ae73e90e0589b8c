/*
 * Works out which platform cluster this process is and which one leads, from the rows of
 * mc_ocp_cluster. Every public lookup except getOcpCluster goes through getCurrentOcpCluster
 * first. So the first call to any of them registers this instance, and may make it leader, before
 * anything is read; later calls reuse the cached record.
 */
package com.veldevel.ocp.core.mc;

import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.metadb.repo.mc.entity.McOcpClusterEntity;
import com.veldevel.ocp.core.metadb.repo.mc.repository.McOcpClusterRepository;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The platform clusters of multi-cluster mode (table mc_ocp_cluster). This instance registers
 * itself by its address on first use; when no leader is recorded yet it becomes the leader, so a
 * single instance is its own leader.
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "ocp.multi-cluster.enabled", havingValue = "true")
public class OcpClusterManager {

    @Autowired
    private McOcpClusterRepository ocpClusterRepository;

    /**
     * Falls back to the site url, and then to the local default, when no multi-cluster address is
     * set; register finds this instance's row by this address.
     */
    @Value("${ocp.multi-cluster.address:${ocp.site.url:http://127.0.0.1:8080}}")
    private String address;

    /**
     * Volatile, so a value set inside the synchronized register is seen by threads that read it
     * outside the lock.
     */
    private volatile OcpCluster current;

    public OcpCluster getCurrentOcpCluster() {
        if (current == null) {
            register();
        }
        return current;
    }

    public Long getCurrentOcpClusterId() {
        return getCurrentOcpCluster().getId();
    }

    public OcpCluster getLeaderOcpCluster() {
        getCurrentOcpCluster();
        return ocpClusterRepository.findFirstByLeaderTrue().map(OcpClusterManager::toModel).orElse(null);
    }

    /** Null when no such platform cluster is recorded. */
    public OcpCluster getOcpCluster(Long id) {
        return id == null ? null : ocpClusterRepository.findById(id).map(OcpClusterManager::toModel).orElse(null);
    }

    public List<OcpCluster> getAllOcpClusters() {
        getCurrentOcpCluster();
        return ocpClusterRepository.findAll().stream().map(OcpClusterManager::toModel).collect(Collectors.toList());
    }

    private synchronized void register() {
        // Second check under the lock: a thread that waited while another thread registered
        // returns here instead of saving again.
        if (current != null) {
            return;
        }
        McOcpClusterEntity entity = ocpClusterRepository.findByAddress(address).orElseGet(() -> {
            McOcpClusterEntity created = new McOcpClusterEntity();
            created.setAddress(address);
            return created;
        });
        // Claims leadership only when no row is marked leader; the row is saved even when it
        // already existed, so a newly set flag is persisted.
        if (!entity.isLeader() && ocpClusterRepository.findFirstByLeaderTrue().isEmpty()) {
            entity.setLeader(true);
        }
        entity = ocpClusterRepository.save(entity);
        log.info("Current platform cluster: id={}, address={}, leader={}", entity.getId(), address, entity.isLeader());
        current = toModel(entity);
    }

    private static OcpCluster toModel(McOcpClusterEntity entity) {
        return new OcpCluster(entity.getId(), entity.getAddress(), entity.isLeader());
    }
}
