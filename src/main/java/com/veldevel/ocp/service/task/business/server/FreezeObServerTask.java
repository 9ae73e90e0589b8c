package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;

import lombok.extern.slf4j.Slf4j;

/**
 * Dumps the server's memtables (minor freeze) before its process stops, so that it restarts with
 * less log to replay; also when its service or zone is stopped. A server not active is left alone.
 */
@Slf4j
public class FreezeObServerTask extends AbstractServerTask {

    public FreezeObServerTask() {
        super("Freeze observer", 600);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        if (ServerTaskUtils.obServer(operator, server).filter(s -> "ACTIVE".equals(s.getStatus())).isPresent()) {
            operator.minorFreezeServer(server.getIp(), server.getPort());
        } else {
            log.info("observer {} is not active, not frozen", server.getAddress());
        }
        return context;
    }
}
