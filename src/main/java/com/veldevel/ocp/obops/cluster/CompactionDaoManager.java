/*
 * Declares queries of the latest completed compactions limited by an int count, saves of server,
 * zone, cluster and tenant-stat records, and per-cluster marking, lookup and deletion.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantCompactionStatsEntity;
import com.veldevel.ocp.obops.cluster.model.ZoneCompaction;

import java.util.List;

/**
 * Reads and writes the compaction records (cluster, zone, server, tenant stats) of the metadb.
 */
public interface CompactionDaoManager {

    /**
     * count is a primitive int, so a limit must always be given.
     */
    List<ObServerCompactionEntity> listLatestCompletedServerCompactions(Long clusterId, int count);

    List<ObTenantCompactionStatsEntity> listLatestCompletedTenantCompactionsStats(Long clusterId, int count);

    void saveTenantCompactionStatsList(List<ObTenantCompactionStatsEntity> entities);

    /**
     * Takes ZoneCompaction models rather than entities, keyed by cluster id.
     */
    void savePerformanceTopForZones(Long clusterId, List<ZoneCompaction> zoneCompactions);

    void saveServerCompactions(List<ObServerCompactionEntity> entities);

    /**
     * Returns the saved entity, which is the argument type of saveZoneCompactions.
     */
    ObClusterCompactionEntity saveClusterCompaction(ObClusterCompactionEntity entity);

    void saveZoneCompactions(ObClusterCompactionEntity savedCluster);

    /**
     * Zone-carrying variant of listLatestCompletedCompactions below, with the same cluster id and
     * count arguments.
     */
    List<ObClusterCompactionEntity> listLatestCompletedCompactionsWithZones(Long clusterId, int count);

    /**
     * Keyed by cluster id and compaction version, as nullSafeGetCompactionWithZones is.
     */
    void setClusterStatsCollected(Long clusterId, Long version);

    List<ObClusterCompactionEntity> listLatestCompletedCompactions(Long clusterId, int count);

    ObClusterCompactionEntity nullSafeGetCompactionWithZones(Long clusterId, Long version);

    void deleteCompactionInfo(Long clusterId);

    ObClusterCompactionEntity getLatestClusterCompaction(Long clusterId);
}
