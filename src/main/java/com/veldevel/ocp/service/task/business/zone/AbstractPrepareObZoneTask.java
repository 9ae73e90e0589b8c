package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * Gives the zone (ZONE_NAME) the status of the operation under way. Rollback puts the zone into
 * the status its live state shows and the cluster back to its former status.
 */
abstract class AbstractPrepareObZoneTask extends AbstractServerTask {

    private final ObZoneStatus status;

    AbstractPrepareObZoneTask(String name, ObZoneStatus status) {
        super(name, 60);
        this.status = status;
    }

    @Override
    public Context run(Context context) {
        Beans.clusterDaoManager().updateZone(ServerTaskUtils.clusterId(context), ZoneTaskUtils.zoneName(context), status);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ZoneTaskUtils.restoreZone(context, ZoneTaskUtils.zoneName(context));
        ZoneTaskUtils.restoreCluster(context);
        return context;
    }
}
