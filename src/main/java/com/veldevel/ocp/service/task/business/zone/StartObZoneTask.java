/*
 * Starts one zone of the ob cluster unless it is already active. The zone's name comes from
 * ZoneTaskUtils.zoneName and its live row from the cluster's zone list. A zone missing from that
 * list fails the step instead of being started.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;

/**
 * Starts the zone (ZONE_NAME) in the ob cluster when it is not active.
 */
public class StartObZoneTask extends AbstractServerTask {

    public StartObZoneTask() {
        super("Start zone", 300);
    }

    @Override
    public Context run(Context context) {
        String zone = ZoneTaskUtils.zoneName(context);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        // An already ACTIVE zone is left alone, so running the step again changes nothing.
        if (!ZoneTaskUtils.obZone(operator, zone).map(ZoneTaskUtils::active)
                .orElseThrow(() -> new IllegalStateException("zone " + zone + " is not in the cluster"))) {
            operator.startZone(zone);
        }
        return context;
    }
}
