/*
 * Repository for zones, which reach their cluster through the cluster association, plus read-only
 * queries over ObZoneOverview rows. Each update method is a bulk JPQL statement that flushes
 * pending changes first and clears the persistence context afterwards, so any ObZoneEntity held
 * from before the call is detached and out of date.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneOverview;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ObZoneRepository extends JpaRepository<ObZoneEntity, Long> {

    /**
     * The underscore makes Spring Data follow the cluster association to its id.
     */
    Optional<ObZoneEntity> findByCluster_IdAndName(Long clusterId, String name);

    List<ObZoneEntity> findAllByCluster_Id(Long clusterId);

    @Transactional
    void deleteByCluster_IdAndName(Long clusterId, String name);

    @Query("select o from ObZoneOverview o")
    List<ObZoneOverview> findAllOverviews();

    @Query("select o from ObZoneOverview o where o.clusterId = ?1")
    List<ObZoneOverview> findOverviewByClusterId(Long clusterId);

    /**
     * Status, architecture and package OS are each changed by cluster id and zone name. No row
     * changes when the zone is absent, and a void return means nothing reports that.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObZoneEntity z set z.status = ?3 where z.cluster.id = ?1 and z.name = ?2")
    void updateStatus(Long clusterId, String zoneName, ObZoneStatus status);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObZoneEntity z set z.architecture = ?3 where z.cluster.id = ?1 and z.name = ?2")
    void updateArch(Long clusterId, String zoneName, String architecture);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObZoneEntity z set z.packageOperatingSystem = ?3 where z.cluster.id = ?1 and z.name = ?2")
    void updatePackageOs(Long clusterId, String zoneName, String packageOperatingSystem);

    /**
     * Sets one idc id on every listed zone of the cluster in a single statement; zones that are
     * not listed are left alone.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObZoneEntity z set z.idcId = ?2 where z.cluster.id = ?1 and z.name in ?3")
    void updateObZone(Long clusterId, Long idcId, List<String> zoneNames);
}
