/*
 * Runs background jobs on Spring's scheduler: four arbitration jobs, each built as a new object on
 * every run, and compaction collection plus event sync repeated for every cluster in the metadb.
 * Every job goes through run, which logs its start and turns any exception into a warning with the
 * job name. forEachCluster adds a second catch per cluster, so one failing cluster does not stop
 * the others.
 */
package com.veldevel.ocp;

import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.internal.arbitration.job.CheckAllArbitrationServiceJob;
import com.veldevel.ocp.obops.internal.arbitration.job.CheckArbitrationAutoReplaceStatusJob;
import com.veldevel.ocp.obops.internal.arbitration.job.CheckArbitrationServiceGroupJob;
import com.veldevel.ocp.obops.internal.arbitration.job.CollectArbitrationStatusJob;
import com.veldevel.ocp.obops.internal.cluster.ClusterSystemEventServiceImpl;
import com.veldevel.ocp.obops.internal.cluster.CompactionCollectServiceImpl;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Sets the periodic jobs going, each with the fixed delay of its setting (seconds): the arbitration
 * checks, and the per-cluster compaction collection and system event sync. Off with
 * ocp.periodic-jobs.enabled=false (the tests call the jobs themselves).
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "ocp.periodic-jobs.enabled", matchIfMissing = true)
public class OcpPeriodicJobs {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private CompactionCollectServiceImpl compactionCollectService;
    @Autowired
    private ClusterSystemEventServiceImpl clusterSystemEventService;

    /**
     * Passed to CollectArbitrationStatusJob as how long, in seconds, status records are kept; 7200
     * (two hours) unless set.
     */
    @Value("${ocp.operation.ob.arbitration.status-record-retention-seconds:7200}")
    private long statusRecordRetentionSeconds;

    /**
     * A fixed delay counts from the end of the previous run, so a slow check does not overlap
     * itself; the first run waits 30 seconds after startup.
     */
    @Scheduled(fixedDelayString = "${ocp.operation.ob.arbitration.availability-check-interval-seconds:30}",
            initialDelay = 30, timeUnit = TimeUnit.SECONDS)
    public void checkArbitrationServices() {
        run("arbitration availability check", () -> new CheckAllArbitrationServiceJob().run());
    }

    @Scheduled(fixedDelayString = "${ocp.operation.ob.arbitration.status-collect-interval-seconds:30}",
            initialDelay = 30, timeUnit = TimeUnit.SECONDS)
    public void collectArbitrationStatus() {
        run("arbitration status collection",
                () -> new CollectArbitrationStatusJob(statusRecordRetentionSeconds).run());
    }

    @Scheduled(fixedDelayString = "${ocp.operation.ob.arbitration.auto-replace-check-interval-seconds:60}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void checkArbitrationServiceGroups() {
        run("arbitration auto replace check", () -> new CheckArbitrationServiceGroupJob().run());
    }

    @Scheduled(fixedDelayString = "${ocp.operation.ob.arbitration.auto-replace-status-check-interval-seconds:300}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void checkArbitrationAutoReplaceStatus() {
        run("arbitration auto replace status check", () -> new CheckArbitrationAutoReplaceStatusJob().run());
    }

    @Scheduled(fixedDelayString = "${ocp.operation.ob.compaction.collect-interval-seconds:60}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void collectCompactions() {
        // Clusters are read anew on every run, so clusters added later are picked up without a
        // restart.
        forEachCluster("compaction collection", compactionCollectService::collectForObCluster);
    }

    @Scheduled(fixedDelayString = "${ocp.operation.ob.system-event.sync-interval-seconds:300}",
            initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void syncSystemEvents() {
        // System events are synced before server events; if the first call throws, server events
        // of that cluster wait for the next run.
        forEachCluster("system event sync", clusterId -> {
            clusterSystemEventService.syncSystemEvents(clusterId);
            clusterSystemEventService.syncServerEvents(clusterId);
        });
    }

    /**
     * A failure for one cluster is logged by cluster name and the loop moves on; a failure of
     * allCluster itself falls to the catch in run.
     */
    private void forEachCluster(String name, LongConsumer job) {
        run(name, () -> {
            for (ObClusterEntity cluster : clusterDaoManager.allCluster()) {
                try {
                    job.accept(cluster.getId());
                } catch (Exception e) {
                    log.warn("periodic job {} failed for cluster {}", name, cluster.getName(), e);
                }
            }
        });
    }

    /**
     * Logs the job name at info on every run and turns any Exception into a warning with its stack
     * trace; Errors still propagate.
     */
    private static void run(String name, Runnable job) {
        log.info("periodic job: {}", name);
        try {
            job.run();
        } catch (Exception e) {
            log.warn("periodic job {} failed", name, e);
        }
    }
}
