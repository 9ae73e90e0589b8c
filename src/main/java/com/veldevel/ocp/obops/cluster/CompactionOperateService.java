/*
 * Declares compaction operations on one cluster, each keyed by the cluster id. Two methods act and
 * return nothing. The others return the cluster's compaction entity, partition version stats,
 * server compactions filtered by version and start time, a tenant name, a tenant id for a frozen
 * event, or a config moment.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerCompactionEntity;
import com.veldevel.ocp.obsdk.operator.stats.model.PartitionVersionStats;
import com.veldevel.ocp.obsdk.util.model.ObConfigMoment;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

public interface CompactionOperateService {

    void clearCompactionErrorFlagForObCluster(Long clusterId);

    void triggerCompactionForObCluster(Long clusterId);

    ObClusterCompactionEntity currentCompactionWithZones(Long clusterId);

    List<PartitionVersionStats> partitionVersionStats(Long clusterId);

    List<ObServerCompactionEntity> serverCompactionsByVersion(Long clusterId, Long version, OffsetDateTime startTime);

    /**
     * The result is an Optional, so callers must handle the case where no name comes back.
     */
    Optional<String> tenantNameByObTenantId(Long clusterId, Long obTenantId);

    Long obTenantIdOfFrozenEvent(Long clusterId, Long version, OffsetDateTime frozenTime);

    ObConfigMoment majorFreezeDutyTime(Long clusterId);
}
