/*
 * allClustersResourceStats calls clusterResourceStats for every cluster, and that calls
 * serverStatsByCluster. Both calls go through the self proxy, so each result is cached per cluster
 * id. serverStatsByCluster joins three inputs: unit configs read live, units taken from
 * ClusterInfoCacheHolder, and server capacities read live. The cluster figures are just the sums
 * of the per-server figures.
 */
package com.veldevel.ocp.obops.internal.resource;

import com.veldevel.ocp.core.cache.annotation.OcpCache;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.internal.cluster.holder.ClusterInfoCacheHolder;
import com.veldevel.ocp.obops.resource.model.ClusterResourceStats;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;
import com.veldevel.ocp.obsdk.operator.stats.model.ObServerResourceStats;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Total (server capacity) against assigned (the unit configs of the units on each server) resources,
 * per server and per cluster, cached under "cluster.server.resource.stat" / "cluster.resource.stat"
 * (cleared by OcpCacheHelper when the cluster's resources change).
 */
@Slf4j
@Service
public class ClusterResourceStatServiceImpl {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;
    /**
     * Unit placement comes from this holder rather than a live query, while unit configs and
     * server capacities are read live.
     */
    @Autowired
    private ClusterInfoCacheHolder clusterInfoCacheHolder;
    // calls go through the proxy so that the per-cluster results are cached
    @Lazy
    @Autowired
    private ClusterResourceStatServiceImpl self;

    /** One entry per cluster whose stats could be read; an unreachable cluster is left out. */
    public List<ClusterResourceStats> allClustersResourceStats() {
        List<ClusterResourceStats> result = new ArrayList<>();
        for (ObClusterEntity cluster : clusterDaoManager.allCluster()) {
            // Each cluster is caught on its own, so one failing cluster only logs a warning and
            // the rest are still returned.
            try {
                result.add(self.clusterResourceStats(cluster.getId()));
            } catch (Exception e) {
                log.warn("get resource stats of cluster {} failed: {}", cluster.getId(), e.getMessage());
            }
        }
        return result;
    }

    @OcpCache(namespace = "cluster.resource.stat", identifier = "#clusterId")
    public ClusterResourceStats clusterResourceStats(Long clusterId) {
        // The server list is fetched through the proxy so it is cached on its own; the cluster
        // totals are plain sums, e.g. servers with cpuTotal 16 and 32 give 48.
        List<ServerResourceStats> servers = self.serverStatsByCluster(clusterId);
        return ClusterResourceStats.builder()
                .clusterId(clusterId)
                .cpuTotal(servers.stream().mapToDouble(ServerResourceStats::getCpuTotal).sum())
                .cpuAssigned(servers.stream().mapToDouble(ServerResourceStats::getCpuAssigned).sum())
                .memoryTotalByte(servers.stream().mapToLong(ServerResourceStats::getMemoryTotalByte).sum())
                .memoryAssignedByte(servers.stream().mapToLong(ServerResourceStats::getMemoryAssignedByte).sum())
                .diskTotalByte(servers.stream().mapToLong(ServerResourceStats::getDiskTotalByte).sum())
                .dataDiskUsedByte(servers.stream().mapToLong(ServerResourceStats::getDataDiskUsedByte).sum())
                .build();
    }

    /**
     * Each unit counts its unit config's max cpu and memory on its server, and also on the server it
     * migrates from while the migration runs.
     */
    @OcpCache(namespace = "cluster.server.resource.stat", identifier = "#clusterId")
    public List<ServerResourceStats> serverStatsByCluster(Long clusterId) {
        // A duplicate config name keeps the first config instead of making toMap throw.
        Map<String, ObUnitConfig> configs = systemObOperatorFactory.createResourceOperator(clusterId)
                .listUnitConfigs().stream()
                .collect(Collectors.toMap(ObUnitConfig::getName, Function.identity(), (a, b) -> a));
        Map<String, List<ObUnitConfig>> server2Units = new HashMap<>();
        for (ObUnit unit : clusterInfoCacheHolder.getObUnits(clusterId)) {
            ObUnitConfig config = configs.get(unit.getUnitConfigName());
            // A unit whose config is not listed adds nothing to any server.
            if (config == null) {
                continue;
            }
            // The "ip:port" key must be built the same way as the lookup key below, or a server
            // would show no assigned resources.
            server2Units.computeIfAbsent(unit.getSvrIp() + ":" + unit.getSvrPort(), k -> new ArrayList<>()).add(config);
            // A migrating unit is counted twice: a 4-cpu unit moving from server A to B adds 4 cpu
            // to each, so the cluster's assigned cpu rises by 8 until the migration ends.
            if (unit.getMigrateFromSvrIp() != null) {
                server2Units.computeIfAbsent(unit.getMigrateFromSvrIp() + ":" + unit.getMigrateFromSvrPort(),
                        k -> new ArrayList<>()).add(config);
            }
        }
        List<ServerResourceStats> result = new ArrayList<>();
        for (ObServerResourceStats server : systemObOperatorFactory.createStatsOperator(clusterId).allServerResourceStats()) {
            // A server hosting no units gets an empty list, so its assigned cpu and memory are 0.
            List<ObUnitConfig> units = server2Units.getOrDefault(server.getSvrIp() + ":" + server.getSvrPort(), List.of());
            result.add(ServerResourceStats.builder()
                    .zone(server.getZone())
                    .ip(server.getSvrIp())
                    .port(server.getSvrPort())
                    .cpuTotal(zero(server.getCpuCapacity()))
                    .cpuAssigned(units.stream().mapToDouble(u -> zero(u.getMaxCpu())).sum())
                    .memoryTotalByte(zero(server.getMemCapacityByte()))
                    .memoryAssignedByte(units.stream().mapToLong(u -> zero(u.getMemorySize())).sum())
                    .diskTotalByte(zero(server.getDataDiskCapacityByte()))
                    .dataDiskUsedByte(zero(server.getDataDiskInUseByte()))
                    .partitionCount(zero(server.getPartitionCount()))
                    .build());
        }
        return result;
    }

    /**
     * Null values become 0 so the sums never fail on unboxing a missing value.
     */
    private static double zero(Double value) {
        return value == null ? 0D : value;
    }

    private static long zero(Long value) {
        return value == null ? 0L : value;
    }
}
