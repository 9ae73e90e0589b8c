/*
 * Spring Data repository for ObServerEntity that also reads ObServerOverview rows with their zone
 * fetched in the same query. Servers are found by address and port, by host or by id. Status, run
 * path and install path change through bulk updates that flush pending changes first and clear the
 * persistence context afterward.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerOverview;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ObServerRepository extends JpaRepository<ObServerEntity, Long> {

    /**
     * Optional result, so Spring Data throws if more than one server has this ip and sqlPort.
     */
    Optional<ObServerEntity> findByIpAndSqlPort(String ip, Integer sqlPort);

    Optional<ObServerEntity> findByIpAndPort(String ip, Integer port);

    List<ObServerEntity> findByIp(String ip);

    List<ObServerEntity> findAllByIdIn(List<Long> ids);

    Optional<ObServerEntity> findByHostId(Long hostId);

    /**
     * Navigating zone.name needs a join, so servers with no zone never match.
     */
    @Query("select s.hostId from ObServerEntity s where s.cluster.id = ?1 and s.zone.name in ?2")
    List<Long> getHostIdsByClusterIdAndZoneNames(Long clusterId, List<String> zoneNames);

    /**
     * The left join keeps servers that have no zone, and fetch fills the zone so it can be read
     * without another query.
     */
    @Query("select o from ObServerOverview o left join fetch o.zone")
    List<ObServerOverview> findAllOverview();

    @Query("select o from ObServerOverview o left join fetch o.zone where o.clusterId = ?1")
    List<ObServerOverview> findOverviewByClusterId(Long clusterId);

    /**
     * Property paths cluster.id and zone.name; Spring Data loads the matches and removes each one
     * inside this transaction.
     */
    @Transactional
    void deleteByCluster_IdAndZone_Name(Long clusterId, String zoneName);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObServerEntity s set s.status = ?3 where s.ip = ?1 and s.port = ?2")
    void updateStatus(String ip, Integer port, ObServerStatus status);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObServerEntity s set s.status = ?2 where s.id = ?1")
    void updateStatus(Long id, ObServerStatus status);

    /**
     * Returns 0 when the status was no longer oldStatus, so the caller can tell that another
     * writer got there first.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObServerEntity s set s.status = ?2 where s.id = ?1 and s.status = ?3")
    int compareAndUpdateStatus(Long id, ObServerStatus newStatus, ObServerStatus oldStatus);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObServerEntity s set s.runPath = ?2 where s.cluster.id = ?1")
    void updateServerRunPathByClusterId(Long clusterId, String runPath);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObServerEntity s set s.installPath = ?2 where s.cluster.id = ?1")
    void updateServerInstallPathByClusterId(Long clusterId, String installPath);
}
