/*
 * Each run takes one timestamp and walks all clusters. It skips clusters that have no arbitration
 * service, or whose status cannot be connected or is unavailable. For each remaining cluster it
 * asks the arbitration handler for the server statuses and saves them as rows. Last, it prunes
 * rows by age.
 */
package com.veldevel.ocp.obops.internal.arbitration.job;

import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.monitordb.repo.ob.ObServerArbitrationStatusEntity;
import com.veldevel.ocp.core.monitordb.repo.ob.ObServerArbitrationStatusRepository;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Records, for every connectable cluster that uses an arbitration service, whether each of its servers
 * reaches the service (one row per server and run, the history CheckArbitrationServiceGroupJob folds), and
 * drops the rows older than the retention.
 */
@Slf4j
public class CollectArbitrationStatusJob {

    private final long retentionSeconds;

    public CollectArbitrationStatusJob(long retentionSeconds) {
        this.retentionSeconds = retentionSeconds;
    }

    public void run() {
        ObServerArbitrationStatusRepository repository = Beans.obServerArbitrationStatusRepository();
        // Epoch seconds taken once, so every row of the run shares this timestamp and the prune
        // cutoff is measured from it.
        long now = System.currentTimeMillis() / 1000;
        for (ObClusterEntity cluster : Beans.clusterDaoManager().allCluster()) {
            if (cluster.getArbitrationService() == null || !cluster.getStatus().canBeConnected()
                    || cluster.getStatus().isUnavailable()) {
                continue;
            }
            // Errors are caught per cluster, so a failing cluster only loses its own rows for this
            // run; the other clusters and the prune still go ahead.
            try {
                List<ObServerArbitrationStatusEntity> rows = Beans.arbitrationOperationHandler()
                        .listObServerArbitrationStatus(cluster.getId()).stream()
                        .map(s -> ObServerArbitrationStatusEntity.builder().clusterId(cluster.getId())
                                .address(IPUtils.serverName(s.getSvrIp(), s.getSvrPort())).status(s.getStatus())
                                .timestamp(now).build())
                        .collect(Collectors.toList());
                repository.saveAll(rows);
            } catch (Exception e) {
                log.warn("failed to collect arbitration status of cluster {}", cluster.getName(), e);
            }
        }
        // Deletes rows stamped before now minus the retention: with now 10000 and retention 3600
        // the cutoff is 6400, so a row at 6400 stays and one at 6399 goes.
        repository.deleteByTimestampLessThan(now - retentionSeconds);
    }
}
