/*
 * Spring Data repository over ObClusterCompactionEntity rows keyed by cluster id and version. It
 * covers lookups, paging by status, finding the newest version, marking stats as collected, and
 * removal per cluster.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ObClusterCompactionRepository extends JpaRepository<ObClusterCompactionEntity, Long> {

    Page<ObClusterCompactionEntity> findByClusterIdAndStatus(Long clusterId, ObCompactionStatus status,
        Pageable pageable);

    Optional<ObClusterCompactionEntity> findByClusterIdAndVersion(Long clusterId, Long version);

    /**
     * Sorts by version in descending order and takes the top row, so it yields the highest
     * version, or empty when the cluster has none.
     */
    Optional<ObClusterCompactionEntity> findFirstByClusterIdOrderByVersionDesc(Long clusterId);

    /**
     * flushAutomatically writes pending changes before the bulk update. clearAutomatically then
     * detaches loaded entities, so later reads see statsCollected as true.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObClusterCompactionEntity c set c.statsCollected = true where c.clusterId = ?1 and c.version = ?2")
    void setStatsCollectedByClusterIdAndVersion(Long clusterId, Long version);

    @Transactional
    void deleteAllByClusterId(Long clusterId);
}
