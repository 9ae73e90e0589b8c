package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;

import lombok.extern.slf4j.Slf4j;

/**
 * Adds the zone (ZONE_NAME) to the ob cluster in its region (zoneRegionKey). Rollback deletes it
 * from the cluster again, stopping it first.
 */
@Slf4j
public class AddObZoneTask extends AbstractServerTask {

    public AddObZoneTask() {
        super("Add zone", 300);
    }

    /** Context key of the region of a new zone. */
    public static String zoneRegionKey(String zoneName) {
        return "zone." + zoneName + ".region";
    }

    @Override
    public Context run(Context context) {
        String zone = ZoneTaskUtils.zoneName(context);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        if (ZoneTaskUtils.obZone(operator, zone).isPresent()) {
            log.info("zone {} is already in the cluster", zone);
        } else {
            operator.addZone(zone, context.get(zoneRegionKey(zone)));
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return new DeleteObZoneTask().run(context);
    }
}
