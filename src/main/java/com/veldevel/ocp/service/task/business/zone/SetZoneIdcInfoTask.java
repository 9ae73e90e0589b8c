package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;

/**
 * Sets the IDC (zoneIdcKey) and region of each new zone of ZONE_NAMES in the ob cluster.
 */
public class SetZoneIdcInfoTask extends AbstractServerTask {

    public SetZoneIdcInfoTask() {
        super("Set zone idc info", 120);
    }

    /** Context key of the IDC name of a new zone. */
    public static String zoneIdcKey(String zoneName) {
        return "zone." + zoneName + ".idc";
    }

    @Override
    public Context run(Context context) {
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        for (String zone : context.getList(ContextKey.ZONE_NAMES)) {
            operator.alterZone(zone, context.get(AddObZoneTask.zoneRegionKey(zone)), context.get(zoneIdcKey(zone)));
        }
        return context;
    }
}
