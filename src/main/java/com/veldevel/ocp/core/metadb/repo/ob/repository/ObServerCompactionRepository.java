/*
 * Spring Data repository for ObServerCompactionEntity rows per cluster and version.
 * latestVersionsByClusterId groups by version and has no ordering of its own, so the Sort in the
 * Pageable decides which versions fill the page. Those versions then feed
 * findByClusterIdAndVersionIn, and a cluster's rows are deleted together.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerCompactionEntity;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ObServerCompactionRepository extends JpaRepository<ObServerCompactionEntity, Long> {

    /**
     * The distinct versions recorded for the cluster, as many as the page asks for.
     */
    @Query("select e.version from ObServerCompactionEntity e where e.clusterId = ?1 group by e.version")
    List<Long> latestVersionsByClusterId(Long clusterId, Pageable pageable);

    List<ObServerCompactionEntity> findByClusterIdAndVersionIn(Long clusterId, List<Long> versions);

    @Transactional
    void deleteAllByClusterId(Long clusterId);
}
