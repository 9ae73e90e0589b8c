/*
 * Looks the server up in the cluster's live server list and adds it to its zone only when it is
 * absent, so a retried run does not add it twice. Rollback reuses DeleteObServerTask.run, which
 * starts a delete only for a server present and not already DELETING.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;

import lombok.extern.slf4j.Slf4j;

/**
 * Adds the server (its observer already started) to its zone in the ob cluster. Rollback deletes
 * it from the cluster again.
 */
@Slf4j
public class AddObServerTask extends AbstractServerTask {

    public AddObServerTask() {
        super("Add observer", 300);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        if (ServerTaskUtils.obServer(operator, server).isPresent()) {
            log.info("observer {} is already in the cluster", server.getAddress());
        } else {
            operator.addServer(server.getIp(), server.getPort(), server.getZone().getName());
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // This also does nothing when the add never happened, since the delete step skips a server
        // missing from the cluster.
        return new DeleteObServerTask().run(context);
    }
}
