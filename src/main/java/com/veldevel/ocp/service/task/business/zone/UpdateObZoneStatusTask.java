package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * Records the zone's status: TARGET_ZONE_STATUS when the task names one, else as the zone's state in
 * the ob cluster and its servers' statuses show it.
 */
public class UpdateObZoneStatusTask extends AbstractServerTask {

    public UpdateObZoneStatusTask() {
        super("Update zone status", 60);
    }

    @Override
    public Context run(Context context) {
        Long clusterId = ServerTaskUtils.clusterId(context);
        String zone = ZoneTaskUtils.zoneName(context);
        String target = context.get(ContextKey.TARGET_ZONE_STATUS);
        ObZoneStatus status = target != null ? ObZoneStatus.valueOf(target)
                : ZoneTaskUtils.liveStatus(ServerTaskUtils.clusterOperator(context), clusterId, zone);
        Beans.clusterDaoManager().updateZone(clusterId, zone, status);
        return context;
    }
}
