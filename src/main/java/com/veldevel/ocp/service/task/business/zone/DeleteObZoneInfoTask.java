/*
 * Deletes the metadb rows of the zone and its servers, keyed by cluster id and zone name; the ob
 * cluster itself is not touched here.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * Removes the deleted zone (ZONE_NAME) and its server rows from the metadb.
 */
public class DeleteObZoneInfoTask extends AbstractServerTask {

    public DeleteObZoneInfoTask() {
        super("Delete zone info", 60);
    }

    @Override
    public Context run(Context context) {
        Beans.clusterDaoManager().deleteZoneAndServer(ServerTaskUtils.clusterId(context), ZoneTaskUtils.zoneName(context));
        return context;
    }
}
