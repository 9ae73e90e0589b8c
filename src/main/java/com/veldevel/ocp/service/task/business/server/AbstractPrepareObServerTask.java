package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.service.task.business.zone.ZoneTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * Gives the server of the step the status of the operation under way. Rollback puts the server,
 * its zone and the cluster back into the statuses the live state shows (see
 * {@link ServerTaskUtils#restoreStatuses}).
 */
abstract class AbstractPrepareObServerTask extends AbstractServerTask {

    private final ObServerStatus status;

    AbstractPrepareObServerTask(String name, ObServerStatus status) {
        super(name, 60);
        this.status = status;
    }

    @Override
    public Context run(Context context) {
        Beans.clusterDaoManager().updateServer(ServerTaskUtils.server(context).getId(), status);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ObServerEntity server;
        try {
            server = ServerTaskUtils.server(context);
        } catch (NotFoundException e) {
            // the server's row is already gone
            ZoneTaskUtils.restoreCluster(context);
            return context;
        }
        ServerTaskUtils.restoreStatuses(context, server);
        return context;
    }
}
