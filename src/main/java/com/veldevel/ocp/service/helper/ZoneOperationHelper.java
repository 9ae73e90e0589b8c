package com.veldevel.ocp.service.helper;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Context for tasks that walk over the zones of a cluster one by one.
 */
public class ZoneOperationHelper {

    private ZoneOperationHelper() {}

    /** Context key of the (comma separated) server ids of one zone. */
    public static String zoneServerIdsKey(String zoneName) {
        return "zone." + zoneName + ".serverIds";
    }

    /** Context key of the (comma separated) host ids of one zone. */
    public static String zoneHostIdsKey(String zoneName) {
        return "zone." + zoneName + ".hostIds";
    }

    /**
     * For each zone of ZONE_NAMES (all zones of the cluster when unset) puts the ids of its servers
     * and hosts under the per-zone keys, and all of them in SERVER_IDS and HOST_IDS. Deleted servers
     * are left out. SetZoneContextTask moves ZONE_NAME to the next zone and narrows SERVER_IDS and
     * HOST_IDS to it from the per-zone keys.
     */
    public static void setZoneContext(ObClusterEntity cluster, Context context) {
        List<String> zoneNames = context.getList(ContextKey.ZONE_NAMES);
        if (zoneNames.isEmpty()) {
            zoneNames = cluster.getZones().stream().map(ObZoneEntity::getName).collect(Collectors.toList());
            context.putList(ContextKey.ZONE_NAMES, zoneNames);
        }
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        context.put(ContextKey.CLUSTER_NAME, cluster.getName());
        List<String> allServerIds = new ArrayList<>();
        Set<String> allHostIds = new LinkedHashSet<>();
        for (ObZoneEntity zone : cluster.getZones()) {
            if (!zoneNames.contains(zone.getName())) {
                continue;
            }
            List<ObServerEntity> servers = zone.getServers().stream().filter(ObServerEntity::isNotDeleted)
                    .collect(Collectors.toList());
            List<String> serverIds = servers.stream().map(s -> String.valueOf(s.getId())).collect(Collectors.toList());
            List<String> hostIds = servers.stream().map(s -> String.valueOf(s.getHostId())).distinct()
                    .collect(Collectors.toList());
            context.put(zoneServerIdsKey(zone.getName()), String.join(",", serverIds));
            context.put(zoneHostIdsKey(zone.getName()), String.join(",", hostIds));
            allServerIds.addAll(serverIds);
            allHostIds.addAll(hostIds);
        }
        context.putList(ContextKey.SERVER_IDS, allServerIds);
        context.putList(ContextKey.HOST_IDS, new ArrayList<>(allHostIds));
    }
}
