package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.internal.diag.ObObservation;
import com.veldevel.ocp.obops.internal.diag.ZoneStatusTransitionEvent;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.EnumSet;

/**
 * Records the zone's status: TARGET_ZONE_STATUS when the task names one, else as the zone's state in
 * the ob cluster and its servers' statuses show it. A change is published as a transition; a zone
 * that is not running is observed inactive.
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
                : ZoneTaskUtils.liveStatus(context, clusterId, zone);
        ObZoneEntity entity = Beans.clusterDaoManager().nullSafeGetZone(clusterId, zone);
        Beans.clusterDaoManager().updateZone(clusterId, zone, status);
        if (status != entity.getStatus()) {
            BeanUtils.publishEvent(ZoneStatusTransitionEvent.builder().zoneId(entity.getId())
                    .fromStatus(entity.getStatus()).toStatus(status)
                    .observation(EnumSet.of(ObZoneStatus.STOPPED, ObZoneStatus.SERVICE_STOPPED,
                            ObZoneStatus.UNAVAILABLE).contains(status) ? ObObservation.zone().inactive() : null)
                    .build());
        }
        return context;
    }
}
