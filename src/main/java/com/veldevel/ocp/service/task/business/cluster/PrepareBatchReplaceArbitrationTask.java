/*
 * For each cluster id in the target map, loads the cluster and its target arbitration service. It
 * requires that the cluster has a service, that all its servers run and that the target runs, and
 * it collects the cluster's current service id. Any failed check throws before the collected map
 * is written, so the context gets the former map only when every cluster passes.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checks again that each cluster of BATCH_REPLACE_ARBITRATION_TARGET_MAP still has an arbitration service
 * with all servers running and that its target runs, and records the current service of each cluster for
 * the rollback of the replacement. Its own rollback gives the clusters their former status back.
 */
public class PrepareBatchReplaceArbitrationTask implements Subtask {

    /**
     * This is the context key under which the JSON map of cluster id to former arbitration service
     * id is stored.
     */
    static final String FORMER_ARBITRATION_MAP = "BATCH_REPLACE_ARBITRATION_FORMER_MAP";

    @Override
    public String getName() {
        return "Prepare batch replace arbitration";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context context) {
        Map<Long, Long> targets =
                MapUtils.toMap(context.get(ContextKey.BATCH_REPLACE_ARBITRATION_TARGET_MAP), Long.class, Long.class);
        // Insertion order follows the iteration order of the target map.
        Map<Long, Long> former = new LinkedHashMap<>();
        targets.forEach((clusterId, arbitrationId) -> {
            ObClusterEntity cluster = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
            ArbitrationServiceEntity current = cluster.getArbitrationService();
            ExceptionUtils.require(current != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    "cluster " + cluster.getName() + " has no arbitration service");
            // All of the cluster's servers are checked, with no filter on deleted ones.
            ExceptionUtils.require(cluster.getServers().stream().allMatch(s -> s.getStatus().isRunning()),
                    ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "servers of cluster " + cluster.getName() + " not all running");
            ArbitrationServiceEntity target = Beans.arbitrationDaoManager().nullSafeGet(arbitrationId);
            // An error with the target's name and status is raised when the target is not running.
            ExceptionUtils.require(target.getStatus().isRunning(), ErrorCodes.ARBITRATION_INVALID_SERVICE_STATUS,
                    target.getServiceName(), target.getStatus());
            // For example, a target map {5: 9} with cluster 5 on service 2 records {5: 2}.
            former.put(clusterId, current.getId());
        });
        context.put(FORMER_ARBITRATION_MAP, JsonUtils.toJsonString(former));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Delegates to the rollback of BatchUpdateObClusterStatusTask on the same context.
        return new BatchUpdateObClusterStatusTask().rollback(context);
    }

    @Override
    public void cancel() {
    }
}
