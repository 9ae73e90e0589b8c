/*
 * For each cluster id to arbitration service id pair, replace tells the cluster to use the target
 * service. It then polls until the cluster reports that address, records the assignment in the
 * metadb and deletes the cluster's server arbitration status rows. run works through the target
 * map and stops at the first exception; clusters handled before it keep their new service.
 * Rollback runs replace over the map saved by PrepareBatchReplaceArbitrationTask, logging each
 * failure and continuing with the next cluster.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObArbitrationService;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * Moves each cluster of BATCH_REPLACE_ARBITRATION_TARGET_MAP to its target arbitration service: the cluster
 * replaces the address, the step waits until the cluster names the new one, then records it in the metadb
 * and drops the cluster's arbitration status records (they describe the old service). Rollback moves the
 * clusters that the cluster side already moved back to the service recorded by the prepare step.
 */
@Slf4j
public class BatchReplaceArbitrationTask implements Subtask {

    /**
     * Upper bound on how long one cluster may take to report the new address.
     */
    private static final Duration REPLACE_WAIT = Duration.ofMinutes(10);

    @Override
    public String getName() {
        return "Batch replace arbitration";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public Context run(Context context) {
        // An exception from any cluster ends the loop; the clusters already replaced stay replaced
        // and recorded.
        MapUtils.toMap(context.get(ContextKey.BATCH_REPLACE_ARBITRATION_TARGET_MAP), Long.class, Long.class)
                .forEach(BatchReplaceArbitrationTask::replace);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        String former = context.get(PrepareBatchReplaceArbitrationTask.FORMER_ARBITRATION_MAP);
        if (former != null) {
            // Each entry is tried on its own, so one cluster that can't be moved back doesn't stop
            // the others.
            for (Map.Entry<Long, Long> entry : MapUtils.toMap(former, Long.class, Long.class).entrySet()) {
                try {
                    replace(entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    log.warn("failed to move cluster {} back to arbitration service {}", entry.getKey(),
                            entry.getValue(), e);
                }
            }
        }
        return context;
    }

    private static void replace(Long clusterId, Long arbitrationId) {
        ArbitrationServiceEntity target = Beans.arbitrationDaoManager().nullSafeGet(arbitrationId);
        ArbitrationOperator operator = Beans.systemObOperatorFactory().createArbitrationOperator(clusterId);
        String current = currentAddress(operator);
        // If the cluster already names the target, the replace call and the wait are skipped, but
        // the metadb records are still written, so running the same pair again gives the same end
        // state. If the cluster reports no address, current is null and is passed as the old
        // address.
        if (!target.getServiceName().equals(current)) {
            log.info("replace arbitration service of cluster {}: {} -> {}", clusterId, current,
                    target.getServiceName());
            operator.replaceArbitrationService(current, target.getServiceName());
            // Polls currentAddress until it equals the target service name, for at most
            // REPLACE_WAIT.
            Retry.executeUntilWithTimeout(() -> currentAddress(operator), target.getServiceName()::equals, 5,
                    REPLACE_WAIT);
        }
        Beans.clusterDaoManager().updateAllClusterArbitration(List.of(clusterId), arbitrationId);
        Beans.obServerArbitrationStatusRepository().deleteByClusterIdIn(List.of(clusterId));
    }

    private static String currentAddress(ArbitrationOperator operator) {
        // Returns the first non-null address among the listed services, or null if there is none.
        return operator.listObArbitrationService().stream().map(ObArbitrationService::getArbitrationService)
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public void cancel() {
    }
}
