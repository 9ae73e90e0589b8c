/*
 * Reads the server's live row from the cluster and issues the delete only when the server is
 * present and not already DELETING. Rollback sends a cancel only while that row still shows
 * DELETING. Both directions do nothing otherwise, so retries and rollbacks of partly done work
 * repeat no call.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;

import java.util.Optional;

/**
 * Starts deleting the server from the ob cluster; it leaves once its replicas have moved away
 * (WaitObServerDeleteTask). Rollback cancels a delete still under way.
 */
public class DeleteObServerTask extends AbstractServerTask {

    public DeleteObServerTask() {
        super("Delete observer", 300);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        Optional<ObServer> live = ServerTaskUtils.obServer(operator, server);
        // A server missing from the cluster has already left, and one shown as DELETING has its
        // delete under way; in either case the delete is not reissued.
        if (live.isPresent() && !"DELETING".equals(live.get().getStatus())) {
            operator.deleteServer(server.getIp(), server.getPort(), server.getZone().getName());
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        // A server that is gone from the cluster has no row here, so no cancel is sent.
        ServerTaskUtils.obServer(operator, server).filter(s -> "DELETING".equals(s.getStatus()))
                .ifPresent(s -> operator.cancelDeleteServer(server.getIp(), server.getPort(), server.getZone().getName()));
        return context;
    }
}
