package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;

import java.time.Duration;

/**
 * Starts the service of the server in the ob cluster (a server whose service was stopped stays
 * out of service over restarts) and waits until it serves.
 */
public class StartObServerServiceTask extends AbstractServerTask {

    public StartObServerServiceTask() {
        super("Start observer service", 300);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        if (!ServerTaskUtils.obServer(operator, server).map(ServerTaskUtils::serving).orElse(false)) {
            operator.startServer(server.getIp(), server.getPort(), server.getZone().getName());
            Retry.executeUntilWithTimeout(
                    () -> ServerTaskUtils.obServer(operator, server).map(ServerTaskUtils::serving).orElse(false),
                    serving -> serving, 2, Duration.ofMinutes(4));
        }
        return context;
    }
}
