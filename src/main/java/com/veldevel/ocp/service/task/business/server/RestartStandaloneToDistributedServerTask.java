package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * Restarts the server of a standalone cluster (STANDALONE_CLUSTER_SERVER_ID) from the distributed
 * binary just put in place; the cluster is distributed from then on. Rollback records the cluster
 * as standalone again.
 */
public class RestartStandaloneToDistributedServerTask extends AbstractServerTask {

    public RestartStandaloneToDistributedServerTask() {
        super("Restart standalone server as distributed", 600);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = Beans.clusterDaoManager()
                .nullSafeGetServer(context.getLong(ContextKey.STANDALONE_CLUSTER_SERVER_ID));
        ServerTaskUtils.stopProcess(server);
        ServerTaskUtils.startProcess(server, context);
        Beans.clusterDaoManager().updateClusterMode(ServerTaskUtils.clusterId(context), null);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        Beans.clusterDaoManager().updateClusterMode(ServerTaskUtils.clusterId(context), ClusterMode.STANDALONE);
        return context;
    }
}
