/*
 * Finds servers that have lost their arbitration connection and hands the affected arbitration
 * service groups to replacement analysis. It first folds every stored status row into one record
 * per cluster id and address, and keeps the records whose isInactive check holds. It then loads
 * the clusters of those servers, keeps the ones that pass
 * ReplaceArbitrationCheckHelper.checkArbAndObStatusNormal, and loads their distinct groups and all
 * arbitration services in them. For each group with running clusters that own inactive servers, it
 * builds one analyzer. It passes all analyzers to the replace task handler in a single call.
 * Nothing is kept between runs, so each run reads the stores afresh.
 */
package com.veldevel.ocp.obops.internal.arbitration.job;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.arbitration.ObServerArbitrationRecord;
import com.veldevel.ocp.core.monitordb.repo.ob.ObServerArbitrationStatusEntity;
import com.veldevel.ocp.core.monitordb.repo.ob.ObServerArbitrationStatusRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.internal.arbitration.group.AnalyzeDependencies;
import com.veldevel.ocp.obops.internal.arbitration.group.ArbitrationReplaceAnalyzer;
import com.veldevel.ocp.obops.internal.arbitration.group.ArbitrationReplaceTaskHandler;
import com.veldevel.ocp.obops.internal.arbitration.group.checker.ReplaceArbitrationCheckHelper;
import com.veldevel.ocp.obops.internal.arbitration.group.checker.ReplaceStrategyChecker;
import com.veldevel.ocp.obsdk.enums.ObArbitrationStatus;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Slf4j
public class CheckArbitrationServiceGroupJob {

    /**
     * Returns early with an info log in two cases: when no server is inactive, and when no loaded
     * cluster passes the status check. The DAO managers and repository are fetched through Beans
     * on every call.
     */
    public void run() {
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ArbitrationDaoManager arbitrationDaoManager = Beans.arbitrationDaoManager();
        ObServerArbitrationStatusRepository arbitrationStatusRepository = Beans.obServerArbitrationStatusRepository();

        // Loads every status row, not just the latest per server; buildInactiveServer reduces this
        // history to one record per server.
        List<ObServerArbitrationStatusEntity> allServerStatus = arbitrationStatusRepository.findAll();
        List<ObServerArbitrationRecord> inactiveServers = buildInactiveServer(allServerStatus);
        if (CollectionUtils.isEmpty(inactiveServers)) {
            log.info("No ob server lose connection with its arbitration");
            return;
        }
        Set<Long> clusterIdSet = inactiveServers.stream()
                .map(ObServerArbitrationRecord::getClusterId)
                .collect(Collectors.toSet());
        // The ids are collected into a set, so a cluster with several inactive servers is
        // requested once.
        List<ObClusterEntity> obClusters = clusterDaoManager.listObClusterByIdIn(clusterIdSet);
        obClusters = obClusters.stream()
                .filter(ReplaceArbitrationCheckHelper::checkArbAndObStatusNormal)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(obClusters)) {
            log.info("No auto replace arbitration clusters found in ocp");
            return;
        }
        // distinct relies on the group entity's equals, so clusters sharing a group add that group
        // once when their group objects compare equal.
        List<ArbitrationServiceGroupEntity> checkArbGroups =
                obClusters.stream()
                        .map(cluster -> cluster.getArbitrationService().getArbitrationServiceGroup())
                        .distinct()
                        .collect(Collectors.toList());
        List<Long> arbGroupIdList = checkArbGroups.stream()
                .map(ArbitrationServiceGroupEntity::getId)
                .collect(Collectors.toList());
        log.info("Check arbitration service groups: {}", arbGroupIdList);
        // Services of all checked groups are loaded in one query and split per group in
        // checkAndReplaceArbitration.
        List<ArbitrationServiceEntity> arbitrationServices = arbitrationDaoManager.listByArbGroupIdIn(arbGroupIdList);

        checkAndReplaceArbitration(checkArbGroups, arbitrationServices, obClusters, inactiveServers);
    }

    /**
     * builds a replace analyzer for each arbitration group whose running clusters have inactive servers, and
     * submits the analyzers to the replace task handler
     *
     * @param arbGroups        arbitration groups
     * @param arbitrationServices all arbitration service entity in group
     * @param obClusters       all ob clusters of the arbitration groups
     * @param inactiveServers  all inactive servers
     */
    private void checkAndReplaceArbitration(List<ArbitrationServiceGroupEntity> arbGroups,
            List<ArbitrationServiceEntity> arbitrationServices,
            List<ObClusterEntity> obClusters,
            List<ObServerArbitrationRecord> inactiveServers) {
        // Only running clusters are grouped, keyed by group id. A group whose filtered clusters
        // are all not running gets no entry and so no analyzer.
        Map<Long, List<ObClusterEntity>> arbGroupClusterMap = obClusters.stream()
                .filter(cluster -> cluster.getStatus().isRunning())
                .collect(Collectors.groupingBy(cluster -> cluster.getArbitrationService()
                        .getArbitrationServiceGroup().getId()));
        Map<Long, ArbitrationServiceGroupEntity> arbGroupMap = arbGroups.stream()
                .collect(Collectors.toMap(ArbitrationServiceGroupEntity::getId, Function.identity()));
        // A group with no service rows has no key here, so arbMap.get for it yields null.
        Map<Long, List<ArbitrationServiceEntity>> arbMap = arbitrationServices.stream()
                .collect(Collectors.groupingBy(arb -> arb.getArbitrationServiceGroup().getId()));
        ThreadPoolTaskExecutor executor = Beans.arbitrationOpsExecutor();

        List<ArbitrationReplaceAnalyzer> analyzers = new ArrayList<>();
        arbGroupClusterMap.forEach((groupId, clusters) -> {
            // Narrows the job-wide inactive list to servers of this group's running clusters. For
            // example, with clusters 1 and 2 in the group and inactive servers in clusters 2 and
            // 5, only the cluster 2 servers remain.
            Set<Long> clusterIdSet = clusters.stream()
                    .map(ObClusterEntity::getId)
                    .collect(Collectors.toSet());
            List<ObServerArbitrationRecord> clusterInactiveServers =
                    inactiveServers.stream()
                            .filter(server -> clusterIdSet.contains(server.getClusterId()))
                            .collect(Collectors.toList());
            // Returning from the lambda skips only this group; the loop goes on with the next one.
            if (CollectionUtils.isEmpty(clusterInactiveServers)) {
                return;
            }
            ArbitrationServiceGroupEntity arbGroup = arbGroupMap.get(groupId);
            // The checker receives this group's auto replace strategy and only its running
            // clusters.
            ReplaceStrategyChecker checker = ReplaceStrategyChecker.getInstance(arbGroup.getAutoReplaceStrategy(),
                    clusters);
            AnalyzeDependencies dependencies = AnalyzeDependencies.builder()
                    .checker(checker)
                    .inactiveServers(clusterInactiveServers)
                    .arbitrationServices(arbMap.get(groupId))
                    .executor(executor.getThreadPoolExecutor())
                    .build();
            analyzers.add(new ArbitrationReplaceAnalyzer(dependencies));
        });
        // The handler bean is looked up only when at least one group produced an analyzer.
        if (CollectionUtils.isNotEmpty(analyzers)) {
            ArbitrationReplaceTaskHandler taskHandler = BeanUtils.getBean(ArbitrationReplaceTaskHandler.class);
            taskHandler.analyzeAndSubmitReplaceTask(analyzers);
        }
    }

    /**
     * find current inactive servers from history status
     *
     * @param allServerStatus all ob servers status
     * @return inactive servers
     */
    private List<ObServerArbitrationRecord> buildInactiveServer(List<ObServerArbitrationStatusEntity> allServerStatus) {
        // Rows are folded in ascending timestamp order. The first row of a key builds the
        // record, and each later row overwrites the matching time. So the latest timestamp
        // wins. Example: (1, "a") ACTIVE t1, then INACTIVE t2 gives lastActive t1,
        // lastInactive t2.
        Map<ServerArbRecordKey, ObServerArbitrationRecord> recordMap =
                new HashMap<>();
        allServerStatus.stream()
                .sorted(Comparator.comparing(ObServerArbitrationStatusEntity::getTimestamp))
                .forEach(status -> {
            // Grouping works because ServerArbRecordKey gets equals and hashCode from @Data. The
            // first row seen for a server seeds the new record.
            ObServerArbitrationRecord record = recordMap.computeIfAbsent(ServerArbRecordKey.key(status),
                    (key) -> new ObServerArbitrationRecord(status));
            // Rows with any status other than ACTIVE or INACTIVE still create the record, but they
            // set no time on it.
            if (ObArbitrationStatus.ACTIVE.equals(status.getStatus())) {
                record.setLastActiveTime(status.getTimestamp());
            } else if (ObArbitrationStatus.INACTIVE.equals(status.getStatus())) {
                record.setLastInactiveTime(status.getTimestamp());
            }
        });
        // Once all rows are folded, each record's own isInactive check picks the result, so the
        // order of the returned list follows the HashMap, not time.
        return recordMap.values().stream()
                .filter(ObServerArbitrationRecord::isInactive)
                .collect(Collectors.toList());
    }

    @Data
    public static class ServerArbRecordKey {
        private Long clusterId;
        private String address;

        public static ServerArbRecordKey key(ObServerArbitrationStatusEntity record) {
            ServerArbRecordKey key = new ServerArbRecordKey();
            key.setClusterId(record.getClusterId());
            key.setAddress(record.getAddress());
            return key;
        }
    }

}
