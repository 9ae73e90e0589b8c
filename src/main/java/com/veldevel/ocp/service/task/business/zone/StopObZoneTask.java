/*
 * Stops one zone of the ob cluster while it is ACTIVE, and on rollback starts it again only if
 * this step did the stop. run records the stop under a per-zone context key that rollback reads. A
 * zone that is already inactive or not in the cluster is neither stopped nor restarted.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;

/**
 * Stops the zone (ZONE_NAME) in the ob cluster when it is active. Rollback starts it again when this
 * step stopped it.
 */
public class StopObZoneTask extends AbstractServerTask {

    public StopObZoneTask() {
        super("Stop zone", 600);
    }

    /**
     * Per-zone marker key: zone z1 gives "zone.z1.stopped". run and rollback must build it the
     * same way.
     */
    private static String stoppedKey(String zone) {
        return "zone." + zone + ".stopped";
    }

    @Override
    public Context run(Context context) {
        String zone = ZoneTaskUtils.zoneName(context);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        // A zone missing from the cluster counts as inactive, so it gets no stop and no marker.
        if (ZoneTaskUtils.obZone(operator, zone).map(ZoneTaskUtils::active).orElse(false)) {
            operator.stopZone(zone);
            context.put(stoppedKey(zone), "true");
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        String zone = ZoneTaskUtils.zoneName(context);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        // Both checks are needed: without the marker, a zone stopped before this step would be
        // restarted, and a zone that is gone or already active is skipped.
        if (context.get(stoppedKey(zone)) != null
                && ZoneTaskUtils.obZone(operator, zone).filter(z -> !ZoneTaskUtils.active(z)).isPresent()) {
            operator.startZone(zone);
        }
        return context;
    }
}
