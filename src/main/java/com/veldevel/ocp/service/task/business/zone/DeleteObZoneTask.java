/*
 * Removes the zone from the ob cluster, stopping it first when ZoneTaskUtils.active reports it
 * active. AddObZoneTask also runs this step as its rollback.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;

/**
 * Deletes the zone (ZONE_NAME), stopped and without servers by now, from the ob cluster.
 */
public class DeleteObZoneTask extends AbstractServerTask {

    public DeleteObZoneTask() {
        super("Delete zone", 300);
    }

    @Override
    public Context run(Context context) {
        String zone = ZoneTaskUtils.zoneName(context);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        // A zone the cluster no longer lists is skipped, so a rerun, or the rollback of a zone
        // that was not added, changes nothing.
        ZoneTaskUtils.obZone(operator, zone).ifPresent(z -> {
            if (ZoneTaskUtils.active(z)) {
                operator.stopZone(zone);
            }
            operator.deleteZone(zone);
        });
        return context;
    }
}
