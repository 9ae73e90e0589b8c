/*
 * Builds compaction statistics for dashboards. The first is a ranking of average compaction
 * duration across only the clusters the caller may read. The second is a per-cluster top-N bar
 * chart chosen by metric name. Each per-cluster chart loads the latest completed compactions,
 * groups the rows by server or by tenant, averages one value per group, sorts the results in
 * descending order and cuts them to the requested limit. Server charts turn seconds into minutes,
 * and tenant charts keep only tenants that still belong to the cluster.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.dao.stats.CompactionStats;
import com.veldevel.ocp.core.metadb.dao.stats.CompactionStatsMapper;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantCompactionStatsEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.model.chart.BarChart;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.common.ObAuthorizedFacade;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CompactionStatsService {

    /**
     * How many of the most recent completed compactions feed each per-cluster chart; every row
     * from them is averaged per group.
     */
    private static final int COMPACTION_COUNT_FOR_STAT = 3;
    private static final String SERVER_AVERAGE_COMPACT_DURATION = "server_average_compact_duration";
    private static final String TENANT_AVERAGE_MINOR_FREEZE_COUNT = "tenant_average_minor_freeze_count";
    private static final String TENANT_AVERAGE_MEMORY_STORE_PERCENT = "tenant_average_memory_store_percent";

    @Autowired
    private CompactionDaoManagerImpl compactionDaoManager;
    @Autowired
    private CompactionStatsMapper compactionStatsMapper;
    @Autowired
    private ObAuthorizedFacade obAuthorizedFacade;
    @Autowired
    private ClusterDaoManager clusterDaoManager;

    public List<CompactionStats> clustersTopAvgCompactionDuration(Integer inDays, Integer limit) {
        List<Long> readableClusterIds = obAuthorizedFacade.readableClusterIds();
        // With no readable cluster the mapper is never called and an empty list comes back, so the
        // query never runs with an empty id list.
        if (CollectionUtils.isEmpty(readableClusterIds)) {
            return Collections.emptyList();
        }
        return compactionStatsMapper.clustersTopAvgCompactionDuration(readableClusterIds, inDays, limit);
    }

    public BarChart clusterTopStats(Long clusterId, String metricName, Integer limit) {
        Validate.notNull(clusterId, "clusterId is null");
        Validate.notNull(metricName, "metricName is null");
        // The metric name picks one of three chart builders. Any other name, including an empty
        // string, raises an illegal-argument error that carries the name.
        switch (metricName) {
            case SERVER_AVERAGE_COMPACT_DURATION:
                return topAverageDurationServers(clusterId, limit);
            case TENANT_AVERAGE_MINOR_FREEZE_COUNT:
                return topAverageMinorCompactTenants(clusterId, limit);
            case TENANT_AVERAGE_MEMORY_STORE_PERCENT:
                return topAverageMemoryStorePercentTenants(clusterId, limit);
            default:
                throw ExceptionUtils.newException(com.veldevel.ocp.core.exception.IllegalArgumentException.class, ErrorCodes.OB_CLUSTER_COMPACTION_STATS_METRIC_UNSUPPORTED, metricName);
        }
    }

    BarChart topAverageDurationServers(Long clusterId, Integer limit) {
        List<ObServerCompactionEntity> obServerCompactionEntities = compactionDaoManager
                .listLatestCompletedServerCompactions(clusterId, COMPACTION_COUNT_FOR_STAT);
        log.debug("obServerCompactionEntities={}", obServerCompactionEntities);
        // Rows are grouped by server key and durations are averaged per server. For example, 120,
        // 180 and 300 seconds average to 200 seconds, shown as about 3.33 minutes. The highest
        // average comes first, and limit must be non-null because it is unboxed for Stream.limit.
        List<BarChart.Bar> values = obServerCompactionEntities.stream()
                .collect(Collectors.groupingBy(ObServerCompactionEntity::serverIdentifyKey))
                .entrySet()
                .stream()
                .map(entry -> {
                    String server = entry.getKey();
                    Double avgDurationSeconds = entry.getValue().stream()
                            .collect(Collectors.averagingDouble(ObServerCompactionEntity::getDurationSeconds));
                    // Dividing by 60d keeps fractional minutes instead of truncating.
                    return new BarChart.Bar(server, avgDurationSeconds / 60d);
                }).sorted(Comparator.comparingDouble(BarChart.Bar::getValue).reversed())
                .limit(limit)
                .collect(Collectors.toList());
        return BarChart.builder()
                .metricName(SERVER_AVERAGE_COMPACT_DURATION)
                .groupBy("server")
                .unit("minute")
                .values(values)
                .build();
    }

    BarChart topAverageMinorCompactTenants(Long clusterId, Integer limit) {
        // Ranks tenants by their average peak minor freeze count over the recent compactions.
        List<BarChart.Bar> values = topAveMetricTenants(clusterId, ObTenantCompactionStatsEntity::getMaxMinorFreezeCount, limit);
        return BarChart.builder()
                .metricName(TENANT_AVERAGE_MINOR_FREEZE_COUNT)
                .groupBy("tenant_name")
                .unit("count")
                .values(values)
                .build();
    }

    BarChart topAverageMemoryStorePercentTenants(Long clusterId, Integer limit) {
        // Ranks tenants by their average peak memstore percentage measured before compaction.
        List<BarChart.Bar> values = topAveMetricTenants(clusterId, ObTenantCompactionStatsEntity::getMaxMemstorePercentBeforeCompact, limit);
        return BarChart.builder()
                .metricName(TENANT_AVERAGE_MEMORY_STORE_PERCENT)
                .groupBy("tenant_name")
                .unit("percent")
                .values(values)
                .build();
    }

    /**
     * Shared by both tenant charts, where the getter decides which per-row value is averaged, so a
     * new tenant metric needs only a new getter and a chart wrapper. Stats rows whose tenant name
     * is not among the cluster's current tenants are dropped before grouping.
     */
    private List<BarChart.Bar> topAveMetricTenants(Long clusterId, ToDoubleFunction<ObTenantCompactionStatsEntity> sourceValueGetter, Integer limit) {
        List<ObTenantCompactionStatsEntity> obTenantCompactionStatsEntities = compactionDaoManager
                .listLatestCompletedTenantCompactionsStats(clusterId, COMPACTION_COUNT_FOR_STAT);
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        // The cluster's current tenant names form the filter set, and a name lookup in this set
        // replaces any join against tenant ids.
        Set<String> tenantNames = cluster.getTenants().stream()
                .map(ObTenantEntity::getName)
                .collect(Collectors.toSet());
        log.debug("obTenantCompactionStatsEntities={}", obTenantCompactionStatsEntities);
        return obTenantCompactionStatsEntities.stream()
                .filter(stats -> tenantNames.contains(stats.getTenantName()))
                .collect(Collectors.groupingBy(ObTenantCompactionStatsEntity::getTenantName))
                .entrySet()
                .stream()
                .map(entry -> {
                    String tenantName = entry.getKey();
                    // The value is averaged within each tenant and then sorted in descending
                    // order. For example, averages of 40, 75 and 60 with limit 2 yield 75 then 60.
                    Double value = entry.getValue().stream()
                            .collect(Collectors.averagingDouble(sourceValueGetter));
                    return new BarChart.Bar(tenantName, value);
                }).sorted(Comparator.comparingDouble(BarChart.Bar::getValue).reversed())
                .limit(limit)
                .collect(Collectors.toList());
    }
}
