/*
 * Repository for per-zone compaction records, read by cluster and version and deleted for a whole
 * cluster.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneCompactionEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ObZoneCompactionRepository extends JpaRepository<ObZoneCompactionEntity, Long> {

    List<ObZoneCompactionEntity> findByClusterIdAndVersion(Long clusterId, Long version);

    /**
     * Bulk JPQL update that flushes pending changes first and clears the persistence context
     * afterwards, so entities loaded before it must be read again to see the new JSON. Returns the
     * number of rows changed, or 0 when no zone matches.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObZoneCompactionEntity z set z.performanceTopJson = ?4"
        + " where z.clusterId = ?1 and z.zoneName = ?2 and z.version = ?3")
    int updatePerformanceTopJson(Long clusterId, String zoneName, Long version, String performanceTopJson);

    @Transactional
    void deleteAllByClusterId(Long clusterId);
}
