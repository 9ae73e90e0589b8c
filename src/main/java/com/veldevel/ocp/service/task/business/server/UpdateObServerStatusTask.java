package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * Records the server's status as its state in the ob cluster and its process show it.
 */
public class UpdateObServerStatusTask extends AbstractServerTask {

    public UpdateObServerStatusTask() {
        super("Update observer status", 60);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        Beans.clusterDaoManager().updateServer(server.getId(),
                ServerTaskUtils.liveStatus(ServerTaskUtils.clusterOperator(context), server));
        return context;
    }
}
