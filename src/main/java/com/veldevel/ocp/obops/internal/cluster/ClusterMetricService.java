/*
 * Every figure starts from samples: one query by metric names and time range, then an in-memory
 * filter to points whose cluster name and cluster id labels match the cluster.
 * serverPerformanceStats keeps the latest point of each series and sums them per server. The zone
 * compaction top and maxMetricValueGroupBy keep the largest value per label value through maxBy.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricSampleEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricSampleRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.PerformanceTop;
import com.veldevel.ocp.obops.cluster.model.ZoneCompaction;
import com.veldevel.ocp.obops.common.model.PerformanceStats;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Cluster figures read from the stored metric points (the monitor data of the metadb). Points of a cluster carry
 * the labels ob_cluster_name and ob_cluster_id, server points also svr_ip (and obzone), tenant points tenant_name.
 */
@Service
public class ClusterMetricService {

    /**
     * Metric names as stored; the first four feed serverPerformanceStats, and the two host
     * percentages feed the compaction top.
     */
    static final String QPS = "qps";
    static final String TPS = "tps";
    static final String SESSION_COUNT = "all_session";
    static final String ACTIVE_SESSION_COUNT = "active_session";
    static final String CPU_PERCENT = "host_cpu_percent";
    static final String IO_UTIL_PERCENT = "host_io_util_percent";
    /** Points older than this are not "current" any more. */
    private static final long CURRENT_WINDOW_SECONDS = 120;
    /**
     * How many servers each compaction top list keeps.
     */
    private static final int TOP_N = 3;

    @Autowired
    private MetricSampleRepository metricSampleRepository;
    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /** Current qps, tps and session counts by server IP: the latest point of each series, summed over tenants. */
    public Map<String, PerformanceStats> serverPerformanceStats(Long clusterId) {
        long now = OffsetDateTime.now().toEpochSecond();
        Map<String, PerformanceStats> result = new HashMap<>();
        // Keyed by the point's full label set plus its name, so each series (for example one
        // tenant on one server) keeps its own latest point.
        Map<Map<String, String>, MetricSampleEntity> latest = new HashMap<>();
        for (MetricSampleEntity s : samples(clusterId, Arrays.asList(QPS, TPS, SESSION_COUNT, ACTIVE_SESSION_COUNT),
                now - CURRENT_WINDOW_SECONDS, now)) {
            // Points without svr_ip cannot be attributed to a server and are dropped.
            if (s.getLabels().get("svr_ip") != null) {
                Map<String, String> key = new HashMap<>(s.getLabels());
                key.put("__name__", s.getName());
                latest.put(key, s); // ascending time: the last one wins
            }
        }
        for (MetricSampleEntity s : latest.values()) {
            PerformanceStats stats = result.computeIfAbsent(s.getLabels().get("svr_ip"), ip -> new PerformanceStats());
            double v = s.getValue() == null ? 0 : s.getValue();
            switch (s.getName()) {
                case QPS -> stats.setQps(stats.getQps() + v);
                case TPS -> stats.setTps(stats.getTps() + v);
                case SESSION_COUNT -> stats.setSessionCount(stats.getSessionCount() + v);
                // Only the four queried names can arrive, so the default case is active_session.
                default -> stats.setActiveSessionCount(stats.getActiveSessionCount() + v);
            }
        }
        return result;
    }

    /** The servers of the zone with the highest CPU and IO use during its compaction (till now while it runs). */
    public PerformanceTop performanceTopOfZoneCompaction(Long clusterId, ZoneCompaction zone) {
        OffsetDateTime start = zone.getStartTime();
        OffsetDateTime end = zone.getEndTime() == null ? OffsetDateTime.now() : zone.getEndTime();
        PerformanceTop top = new PerformanceTop();
        // A zone that has not started returns an empty top with neither list set.
        if (start == null) {
            return top;
        }
        top.setCpu(topServers(clusterId, CPU_PERCENT, zone.getZoneName(), start, end));
        top.setIo(topServers(clusterId, IO_UTIL_PERCENT, zone.getZoneName(), start, end));
        return top;
    }

    /** The largest value of the metric in [start, end] for each value of the label, points without it left out. */
    public List<Pair<String, Double>> maxMetricValueGroupBy(Long clusterId, String metric, OffsetDateTime start,
            OffsetDateTime end, String label) {
        return maxBy(samples(clusterId, Collections.singletonList(metric), start.toEpochSecond(),
                end.toEpochSecond()), label).entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    private List<PerformanceTop.Item> topServers(Long clusterId, String metric, String zoneName, OffsetDateTime start,
            OffsetDateTime end) {
        // Keeps points whose obzone label equals the zone name; a null zone name would match
        // points that lack the label.
        List<MetricSampleEntity> inZone = samples(clusterId, Collections.singletonList(metric), start.toEpochSecond(),
                end.toEpochSecond()).stream().filter(s -> Objects.equals(zoneName, s.getLabels().get("obzone")))
                .collect(Collectors.toList());
        // Sorted by each server's peak, highest first, and cut to TOP_N: peaks 90, 75, 60 and 40
        // give the first three.
        return maxBy(inZone, "svr_ip").entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue(Comparator.reverseOrder())).limit(TOP_N)
                .map(e -> new PerformanceTop.Item(e.getKey(), e.getValue())).collect(Collectors.toList());
    }

    private static Map<String, Double> maxBy(List<MetricSampleEntity> samples, String label) {
        // Math::max merges points with the same label value, so values 40, 75 and 60 for one IP
        // give 75.
        return samples.stream().filter(s -> s.getLabels().get(label) != null && s.getValue() != null)
                .collect(Collectors.toMap(s -> s.getLabels().get(label), MetricSampleEntity::getValue, Math::max));
    }

    private List<MetricSampleEntity> samples(Long clusterId, List<String> metrics, long from, long to) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        String obClusterId = String.valueOf(cluster.getObClusterId());
        // The query returns points of all clusters in the range, and they are filtered here; both
        // the name label and the id label must match.
        return metricSampleRepository.findByNameInAndTimestampBetweenOrderByTimestampAsc(metrics, from, to).stream()
                .filter(s -> s.getLabels() != null && cluster.getName().equals(s.getLabels().get("ob_cluster_name"))
                        && obClusterId.equals(s.getLabels().get("ob_cluster_id")))
                .collect(Collectors.toList());
    }
}
