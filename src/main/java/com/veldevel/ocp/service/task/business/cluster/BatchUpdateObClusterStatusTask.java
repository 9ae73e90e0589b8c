/*
 * Sets the status of every cluster in CLUSTER_IDS in one batch call. run uses
 * TARGET_CLUSTER_STATUS and rollback uses FORMER_CLUSTER_STATUS; both go through update.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

/**
 * The clusters CLUSTER_IDS take TARGET_CLUSTER_STATUS; rollback gives them FORMER_CLUSTER_STATUS.
 */
public class BatchUpdateObClusterStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Batch update ob cluster status";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context context) {
        update(context, ContextKey.TARGET_CLUSTER_STATUS);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        update(context, ContextKey.FORMER_CLUSTER_STATUS);
        return context;
    }

    private static void update(Context context, ContextKey statusKey) {
        // The ids are stored as strings and parsed here; a value that is not a number throws
        // before any status changes.
        List<Long> clusterIds = context.getList(ContextKey.CLUSTER_IDS).stream().map(Long::valueOf).toList();
        // fromValue turns the stored status text into the enum; the same status applies to every
        // listed cluster.
        Beans.clusterDaoManager().batchUpdateClusterStatus(clusterIds,
                ObClusterStatus.fromValue(context.get(statusKey)));
    }

    @Override
    public void cancel() {
    }
}
