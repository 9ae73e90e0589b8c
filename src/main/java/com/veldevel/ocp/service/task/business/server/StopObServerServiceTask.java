package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;

/**
 * Stops the service of the server in the ob cluster (its leaders move away; the process keeps
 * running). Rollback starts the service again when this step stopped it
 * and the server is still in the cluster.
 */
public class StopObServerServiceTask extends AbstractServerTask {

    public StopObServerServiceTask() {
        super("Stop observer service", 600);
    }

    private static String stoppedKey(ObServerEntity server) {
        return "server." + server.getId() + ".serviceStopped";
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        if (ServerTaskUtils.obServer(operator, server).map(ServerTaskUtils::serving).orElse(false)) {
            operator.stopServer(server.getIp(), server.getPort(), server.getZone().getName());
            context.put(stoppedKey(server), "true");
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        if (context.get(stoppedKey(server)) != null
                && ServerTaskUtils.obServer(operator, server).filter(s -> !ServerTaskUtils.serving(s)).isPresent()) {
            operator.startServer(server.getIp(), server.getPort(), server.getZone().getName());
        }
        return context;
    }
}
