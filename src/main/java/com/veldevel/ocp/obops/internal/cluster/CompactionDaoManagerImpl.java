/*
 * Stores and reads compaction records for a cluster in the metadata database through four Spring
 * Data repositories: cluster, zone, server and tenant-stats rows. Cluster rows are the parent.
 * Zone rows are saved and fetched separately by cluster id and version, then placed on the cluster
 * entity's zones list rather than loaded with it. The "latest completed" reads page by version,
 * descending. For servers and tenant stats this takes two queries: first the newest versions, then
 * every row carrying one of them. Deleting a cluster's data clears tenant stats, server and zone
 * rows before the cluster rows.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantCompactionStatsEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterCompactionRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerCompactionRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantCompactionStatsRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObZoneCompactionRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.CompactionDaoManager;
import com.veldevel.ocp.obops.cluster.model.ZoneCompaction;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Repository;

@Slf4j
@Repository
public class CompactionDaoManagerImpl implements CompactionDaoManager {

    /**
     * Source of the cluster-level rows. A status of IDLE on these rows is what the
     * completed-compaction queries below filter on.
     */
    @Autowired
    private ObClusterCompactionRepository clusterCompactionRepository;

    @Autowired
    private ObZoneCompactionRepository zoneCompactionRepository;

    @Autowired
    private ObServerCompactionRepository serverCompactionRepository;

    @Autowired
    private ObTenantCompactionStatsRepository tenantCompactionStatsRepository;

    @Override
    public List<ObServerCompactionEntity> listLatestCompletedServerCompactions(Long clusterId, int count) {
        // The first page of size count, sorted by version descending, gives up to count of the
        // newest versions. For example, count 3 might give 9, 8 and 7. The second query then
        // returns every server row with one of those versions, so the list can be longer than
        // count. A count below 1 makes PageRequest.of throw IllegalArgumentException.
        List<Long> versions = serverCompactionRepository.latestVersionsByClusterId(clusterId,
                PageRequest.of(0, count, Sort.by(Sort.Order.desc("version"))));
        return serverCompactionRepository.findByClusterIdAndVersionIn(clusterId, versions);
    }

    @Override
    public List<ObTenantCompactionStatsEntity> listLatestCompletedTenantCompactionsStats(Long clusterId, int count) {
        // Same two-query lookup as the server variant, applied to tenant stats rows, with the same
        // page-size rules for count.
        List<Long> versions = tenantCompactionStatsRepository.latestVersionsByClusterId(clusterId,
                PageRequest.of(0, count, Sort.by(Sort.Order.desc("version"))));
        return tenantCompactionStatsRepository.findByClusterIdAndVersionIn(clusterId, versions);
    }

    @Override
    public void saveTenantCompactionStatsList(List<ObTenantCompactionStatsEntity> entities) {
        // Each entity goes through the overload that rejects null. A null entry throws partway
        // through, after the earlier entries have already been passed to save. A null list fails
        // as soon as the loop starts.
        for (ObTenantCompactionStatsEntity entity : entities) {
            saveEntity(entity);
        }
        log.info("save tenant compaction stats list, count={}", entities.size());
    }

    @Override
    public void savePerformanceTopForZones(Long clusterId, List<ZoneCompaction> zoneCompactions) {
        for (ZoneCompaction zoneCompaction : zoneCompactions) {
            // Updates only the performance-top JSON of the zone row matched by cluster id, zone
            // name and version. If affectRows is 0, no such row exists; this is logged, not
            // raised, and the loop moves on.
            int affectRows = zoneCompactionRepository.updatePerformanceTopJson(clusterId, zoneCompaction.getZoneName(),
                    zoneCompaction.getVersion(), JsonUtils.toJson(zoneCompaction.getPerformanceTop()));
            log.info("updatePerformanceTop for zone, affectRows={}, zoneCompaction={}", affectRows, zoneCompaction);
        }
    }

    /**
     * Tenant stats overload. It returns the instance that save returns, but the caller in this
     * class ignores it.
     */
    private ObTenantCompactionStatsEntity saveEntity(ObTenantCompactionStatsEntity entity) {
        Validate.notNull(entity, "entity is null");
        ObTenantCompactionStatsEntity saved = tenantCompactionStatsRepository.save(entity);
        log.info("save tenant compaction stats, saved={}", saved);
        return saved;
    }

    @Override
    public void saveServerCompactions(List<ObServerCompactionEntity> entities) {
        for (ObServerCompactionEntity entity : entities) {
            saveEntity(entity);
        }
        log.info("save server compactions, count={}", entities.size());
    }

    /**
     * Server overload with the same null check. Its result is also ignored by
     * saveServerCompactions.
     */
    private ObServerCompactionEntity saveEntity(ObServerCompactionEntity entity) {
        Validate.notNull(entity, "entity is null");
        ObServerCompactionEntity saved = serverCompactionRepository.save(entity);
        log.info("save server compaction, saved={}", saved);
        return saved;
    }

    @Override
    public ObClusterCompactionEntity saveClusterCompaction(ObClusterCompactionEntity entity) {
        Validate.notNull(entity, "entity is null");
        ObClusterCompactionEntity savedCluster = clusterCompactionRepository.save(entity);
        log.info("save cluster compaction, savedCluster={}", savedCluster);
        // Zone rows are written only when the saved cluster row is IDLE. For any other status, the
        // returned entity keeps whatever zones the input carried, and those zones are not saved.
        if (ObCompactionStatus.IDLE.equals(savedCluster.getStatus())) {
            List<ObZoneCompactionEntity> zonesSaved = new ArrayList<>();
            for (ObZoneCompactionEntity zoneCompactionEntity : savedCluster.getZones()) {
                ObZoneCompactionEntity savedZone = saveZoneCompaction(zoneCompactionEntity);
                log.info("save zone compaction, savedZone={}", savedZone);
                zonesSaved.add(savedZone);
            }
            // Replaces the zones list with the instances returned by save, so callers see the
            // persisted zone entities.
            savedCluster.setZones(zonesSaved);
        }
        return savedCluster;
    }

    @Override
    public void saveZoneCompactions(ObClusterCompactionEntity savedCluster) {
        Validate.notNull(savedCluster, "savedCluster is null");
        // The cluster row must already be saved (non-null id). Unlike saveClusterCompaction, zones
        // here are saved whatever the status, and the saved instances are discarded.
        Validate.notNull(savedCluster.getId(), "clusterCompaction.id is null");
        for (ObZoneCompactionEntity zoneCompactionEntity : savedCluster.getZones()) {
            ObZoneCompactionEntity savedZone = saveZoneCompaction(zoneCompactionEntity);
            log.info("save zone compaction, savedZone={}", savedZone);
        }
    }

    @Override
    public List<ObClusterCompactionEntity> listLatestCompletedCompactionsWithZones(Long clusterId, int count) {
        // Runs one zone query per cluster row returned, so count also bounds the number of extra
        // queries.
        List<ObClusterCompactionEntity> clusterCompactionEntities = listLatestCompletedCompactions(clusterId, count);
        for (ObClusterCompactionEntity clusterCompactionEntity : clusterCompactionEntities) {
            attachZones(clusterCompactionEntity);
        }
        return clusterCompactionEntities;
    }

    @Override
    public void setClusterStatsCollected(Long clusterId, Long version) {
        clusterCompactionRepository.setStatsCollectedByClusterIdAndVersion(clusterId, version);
    }

    @Override
    public List<ObClusterCompactionEntity> listLatestCompletedCompactions(Long clusterId, int count) {
        // Completed means status IDLE here. Newer rows in any other status are skipped, so the
        // first element may be older than the newest compaction.
        return clusterCompactionRepository.findByClusterIdAndStatus(clusterId, ObCompactionStatus.IDLE,
                PageRequest.of(0, count, Sort.by(Sort.Direction.DESC, "version"))).getContent();
    }

    @Override
    public ObClusterCompactionEntity nullSafeGetCompactionWithZones(Long clusterId, Long version) {
        ObClusterCompactionEntity clusterCompactionEntity =
                nullSafeGetClusterCompactionByVersion(clusterId, version);
        // The lookup throws NotFoundException when the row is missing, so attachZones never
        // receives null from this path.
        return attachZones(clusterCompactionEntity);
    }

    @Override
    public void deleteCompactionInfo(Long clusterId) {
        // All four deletes key only on cluster id, so every version of every record kind for the
        // cluster is removed.
        tenantCompactionStatsRepository.deleteAllByClusterId(clusterId);
        serverCompactionRepository.deleteAllByClusterId(clusterId);
        zoneCompactionRepository.deleteAllByClusterId(clusterId);
        clusterCompactionRepository.deleteAllByClusterId(clusterId);
    }

    private ObClusterCompactionEntity attachZones(ObClusterCompactionEntity clusterCompactionEntity) {
        // Uses the entity's own cluster id and version, and overwrites any zones list it already
        // held.
        Long clusterId = clusterCompactionEntity.getClusterId();
        List<ObZoneCompactionEntity> zoneCompactionEntities = getZoneCompactionsByClusterIdAndVersion(clusterId,
                clusterCompactionEntity.getVersion());
        clusterCompactionEntity.setZones(zoneCompactionEntities);
        return clusterCompactionEntity;
    }

    private ObZoneCompactionEntity saveZoneCompaction(ObZoneCompactionEntity entity) {
        // save will do update or insert
        return zoneCompactionRepository.save(entity);
    }

    private List<ObZoneCompactionEntity> getZoneCompactionsByClusterIdAndVersion(Long clusterId, Long version) {
        return zoneCompactionRepository.findByClusterIdAndVersion(clusterId, version);
    }

    /**
     * Package-private lookup that returns null when no row matches, unlike the throwing variant
     * further down.
     */
    ObClusterCompactionEntity getClusterCompactionByVersion(Long clusterId, Long version) {
        return clusterCompactionRepository.findByClusterIdAndVersion(clusterId, version).orElse(null);
    }

    @Override
    public ObClusterCompactionEntity getLatestClusterCompaction(Long clusterId) {
        // Newest row by version whatever its status, so the result may be a compaction still in
        // progress. Returns null when the cluster has no rows.
        return clusterCompactionRepository.findFirstByClusterIdOrderByVersionDesc(clusterId).orElse(null);
    }

    private ObClusterCompactionEntity nullSafeGetClusterCompactionByVersion(Long clusterId, Long version) {
        // The not-found error names the row as clusterId:version; for example, cluster 12 and
        // version 5 give "12:5".
        return clusterCompactionRepository.findByClusterIdAndVersion(clusterId, version)
                .orElseThrow(
                        () -> ExceptionUtils.newException(NotFoundException.class,
                                ErrorCodes.COMMON_NOT_FOUND, ObClusterCompactionEntity.class,
                                clusterId + ":" + version));
    }

}
