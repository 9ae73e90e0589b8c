/*
 * Lists the cluster's zone storages and drops each one that belongs to the zone. The static drop
 * routine also serves as the rollback of AddSharedStorageDestTask.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;

/**
 * Shared-storage cluster: drops the object storage destinations of the zone (ZONE_NAME) before the
 * zone is deleted.
 */
public class DropSharedStorageDestTask extends AbstractServerTask {

    public DropSharedStorageDestTask() {
        super("Drop shared storage destination", 300);
    }

    @Override
    public Context run(Context context) {
        drop(context);
        return context;
    }

    static void drop(Context context) {
        String zone = ZoneTaskUtils.zoneName(context);
        ClusterOperator operator = ServerTaskUtils.clusterOperator(context);
        // A zone with no listed storage drops nothing; when there are several, each is dropped in
        // turn by its path.
        operator.listZoneStorages().stream().filter(s -> zone.equals(s.getZone()))
                .forEach(s -> operator.dropSharedStorageDest(zone, s.getPath()));
    }
}
