/*
 * Picks, for each cluster the strategy checker flags from the inactive servers, the first other
 * arbitration service in priority order that the cluster can move to. A candidate must be running,
 * must not already hold the same ob cluster id, must report CPU and memory below the configured
 * limits, and must be reachable from every server of the cluster. Per-cluster analysis is handed
 * to ConcurrentExecutor with the executor and timeouts from the dependencies. Host resource
 * readings are cached in a map that all those analyses share for the life of the instance.
 */
package com.veldevel.ocp.obops.internal.arbitration.group;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.model.arbitration.ObServerArbitrationRecord;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.thread.ConcurrentExecutor;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.CheckPortConnectResult;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.executor.model.compute.request.CheckPortConnectRequest;
import com.veldevel.ocp.obops.internal.arbitration.group.checker.ReplaceStrategyChecker;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
@Data
public class ArbitrationReplaceAnalyzer {

    /**
     * Supplies the checker, inactive servers, candidate services, executor and both timeouts read
     * by analyzeReplaceTarget.
     */
    private final AnalyzeDependencies dependencies;

    /**
     * Resource readings keyed by arbitration id and filled lazily by checkArbResourceEnough, so
     * each host is queried once per instance; if the query throws, nothing is stored and the next
     * cluster tries again.
     */
    private Map<Long, ArbResource> arbResourceMap = new ConcurrentHashMap<>(5);

    public ArbitrationReplaceAnalyzer(AnalyzeDependencies dependencies) {
        this.dependencies = dependencies;
    }

    public List<ArbReplaceAnalyzeResult> analyzeReplaceTarget() {
        ReplaceStrategyChecker checker = dependencies.getChecker();

        List<ObServerArbitrationRecord> inactiveServers = dependencies.getInactiveServers();
        List<ObClusterEntity> triggerReplaceClusters = checker.checkAndGetReplaceClusters(inactiveServers);
        List<ArbReplaceAnalyzeResult> analyzeResults = new ArrayList<>();

        // A null or empty result from the checker ends the analysis with an empty list.
        if (CollectionUtils.isEmpty(triggerReplaceClusters)) {
            log.info("Empty trigger replace clusters");
            return analyzeResults;
        }
        // order arbitration services by priority
        List<ArbitrationServiceEntity> orderedArbitrationList = dependencies.getArbitrationServices().stream()
                .sorted(Comparator.comparing(ArbitrationServiceEntity::getPriority)).collect(Collectors.toList());

        try {
            // Candidates are sorted ascending, so priorities 3, 1, 2 are tried as 1, 2, 3; every
            // cluster task receives this same list and only filters its own copy of it.
            analyzeResults = ConcurrentExecutor.exec(
                    dependencies.getExecutor(),
                    triggerReplaceClusters,
                    cluster -> analyzeNextArbitration(cluster, orderedArbitrationList),
                    dependencies.getAnalyzeTimeoutPerClusterSeconds().intValue(),
                    dependencies.getAnalyzeTimeoutSeconds().intValue(),
                    TimeUnit.SECONDS);
        } catch (Throwable th) {
            // If the executor call throws, analyzeResults keeps its empty list and no cluster is
            // replaced in this round.
            log.warn("Failed to analyze next arbitration to replace", th);
        }
        // Drops the empty results analyzeNextArbitration returns when no candidate qualified.
        return analyzeResults.stream().filter(result -> result.getObCluster() != null).collect(Collectors.toList());
    }

    /**
     * Returns a result for the first candidate in list order that passes every check, otherwise a
     * result with both fields null.
     */
    private ArbReplaceAnalyzeResult analyzeNextArbitration(ObClusterEntity cluster,
            List<ArbitrationServiceEntity> arbitrationServices) {

        // The current service is matched by id, and reassigning the parameter leaves the shared
        // sorted list untouched.
        ArbitrationServiceEntity currentArb = cluster.getArbitrationService();
        // exclude the current arbitration
        arbitrationServices = arbitrationServices.stream()
                .filter(arbitration -> !arbitration.getId().equals(currentArb.getId()))
                .collect(Collectors.toList());

        for (ArbitrationServiceEntity arbitration : arbitrationServices) {
            // find out first arbitration service can be used by this cluster
            if (checkArbitrationIsSatisfied(cluster, arbitration)) {
                return ArbReplaceAnalyzeResult.builder()
                        .obCluster(cluster)
                        .targetArbitration(arbitration)
                        .build();
            }
        }
        return ArbReplaceAnalyzeResult.builder().build();
    }

    /**
     * Checks stop at the first failure, so the remote resource query runs only for running,
     * non-conflicting candidates, and the per-server connection checks run only for candidates
     * that also have spare resources.
     */
    private boolean checkArbitrationIsSatisfied(ObClusterEntity cluster, ArbitrationServiceEntity arbitration) {

        if (!arbitration.getStatus().isRunning()) {
            return false;
        } else if (!checkObClusterIdNotExists(cluster, arbitration)) {
            return false;
        } else if (!checkArbResourceEnough(arbitration)) {
            return false;
        }
        return checkServersConnectable(cluster, arbitration);
    }

    private boolean checkObClusterIdNotExists(ObClusterEntity cluster, ArbitrationServiceEntity arbitration) {
        // Compares the ob cluster id, not the entity id, against clusters already attached to the
        // candidate; any match rejects it.
        ObClusterEntity conflictCluster = arbitration.getClusters().stream()
                .filter(c -> c.getObClusterId().equals(cluster.getObClusterId()))
                .findFirst()
                .orElse(null);
        if (conflictCluster != null) {
            log.warn("Ob cluster id {} is already in arbitration {}", cluster.getObClusterId(),
                    arbitration.getServiceName());
            return false;
        }
        return true;
    }

    /**
     * Asks the agent on each server's host to test a connection to the candidate's IP and port;
     * one failed check or one exception rejects the candidate, and a cluster with no servers
     * passes.
     */
    private boolean checkServersConnectable(ObClusterEntity cluster, ArbitrationServiceEntity arbitration) {

        List<ObServerEntity> servers = cluster.getServers();
        RemoteExecutorFactory remoteExecutorFactory = Beans.remoteExecutorFactory();
        for (ObServerEntity server : servers) {
            try {
                AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(server.getHostId());
                CheckPortConnectRequest request = new CheckPortConnectRequest(arbitration.getSvrIp(),
                        arbitration.getSvrPort());
                CheckPortConnectResult result = agentExecutor.checkNetworkConnect(request);
                if (!result.isAllConnectable()) {
                    log.warn("Server {} can not connect to arbitration {}", server.getAddress(),
                            arbitration.getServiceName());
                    return false;
                }
            } catch (Throwable th) {
                log.warn("Failed check server {} connect to arbitration {}", server.getAddress(),
                        arbitration.getServiceName(), th);
                return false;
            }
        }
        return true;
    }

    private boolean checkArbResourceEnough(ArbitrationServiceEntity arbitration) {

        PropertyManager propertyManager = Beans.propertyManager();
        Integer maxCpuUsedPercentage = propertyManager.getArbitrationMaxCpuUsedPercentage();
        Integer maxMemoryUsedPercentage = propertyManager.getArbitrationMaxMemoryUsedPercentage();
        try {
            ArbResource arbResource = arbResourceMap.computeIfAbsent(arbitration.getId(),
                    id -> getArbResource(arbitration));
            // Limits are inclusive: with a CPU limit of 80, a reading of 80.0 rejects the
            // candidate. The comparison unboxes the values, so a null limit or reading throws
            // inside the try and also rejects it.
            if (arbResource.getCpuUsedPercentage() >= maxCpuUsedPercentage
                    || arbResource.getMemoryUsedPercentage() >= maxMemoryUsedPercentage) {
                log.info("Arbitration {} has no resource to hold new tenant, current resource:{}",
                        arbitration.getServiceName(), arbResource);
                return false;
            }
        } catch (Throwable th) {
            log.warn("Failed to check arbitration {} resource", arbitration.getServiceName(), th);
            return false;
        }
        return true;
    }

    /**
     * Reads usage through the agent on the arbitration's own host.
     */
    private ArbResource getArbResource(ArbitrationServiceEntity arbitration) {
        RemoteExecutorFactory remoteExecutorFactory = Beans.remoteExecutorFactory();
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(arbitration.getHost().getId());
        HostInfoResult remoteHostInfo = agentExecutor.getRemoteHostInfo();
        double cpuPercent = remoteHostInfo.getCpuPercent();
        // Used memory is the share that is not available, as a percentage: 4 GB available of 16 GB
        // gives (1 - 0.25) * 100 = 75; the cast forces floating-point division.
        double memUsedPercent =
                (1 - ((double) remoteHostInfo.getAvailableMemory() / remoteHostInfo.getTotalMemory())) * 100;
        return ArbResource.builder().cpuUsedPercentage(cpuPercent).memoryUsedPercentage(memUsedPercent).build();
    }

    /**
     * Usage snapshot for one arbitration host, compared against the percentage limits from
     * PropertyManager.
     */
    @Data
    @Builder
    private static class ArbResource {
        private Double cpuUsedPercentage;
        private Double memoryUsedPercentage;
    }
}
