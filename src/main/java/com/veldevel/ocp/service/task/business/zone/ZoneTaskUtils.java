package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * What the zone steps share: the zone of a step, its state in the ob cluster and the metadb status
 * that follows from it.
 */
@Slf4j
public final class ZoneTaskUtils {

    private ZoneTaskUtils() {}

    /** ZONE_NAME, or the branch's element in a step split over ZONE_NAMES. */
    static String zoneName(Context ctx) {
        return ContextUtils.get(ctx, ContextKey.ZONE_NAME, ContextKey.ZONE_NAMES);
    }

    static Optional<ObZone> obZone(ClusterOperator operator, String zoneName) {
        return operator.listZones().stream().filter(z -> zoneName.equals(z.getZone())).findFirst();
    }

    static boolean active(ObZone zone) {
        return "ACTIVE".equals(zone.getStatus());
    }

    /**
     * The metadb status of a zone from its row in the cluster (null: not in the cluster) and the
     * statuses of its servers: DELETED, STOPPED when inactive, RUNNING without servers or with one
     * running, SERVICE_STOPPED when all are stopped, else UNAVAILABLE.
     */
    static ObZoneStatus zoneStatus(ObZone live, List<ObServerStatus> servers) {
        if (live == null) {
            return ObZoneStatus.DELETED;
        }
        if (!active(live)) {
            return ObZoneStatus.STOPPED;
        }
        if (servers.isEmpty() || servers.contains(ObServerStatus.RUNNING)) {
            return ObZoneStatus.RUNNING;
        }
        return notServing(servers);
    }

    /** A zone none of whose servers serves: SERVICE_STOPPED when all are stopped, else UNAVAILABLE. */
    private static ObZoneStatus notServing(List<ObServerStatus> servers) {
        return EnumSet.of(ObServerStatus.SERVICE_STOPPED, ObServerStatus.PROCESS_STOPPED).containsAll(servers)
                ? ObZoneStatus.SERVICE_STOPPED : ObZoneStatus.UNAVAILABLE;
    }

    /** A cluster that refuses connections has no observer serving: the zone is as its servers are. */
    static ObZoneStatus liveStatus(Context ctx, Long clusterId, String zoneName) {
        List<ObServerStatus> servers = Beans.clusterDaoManager().nullSafeGetZone(clusterId, zoneName).getServers()
                .stream().filter(ObServerEntity::isNotDeleted).map(ObServerEntity::getStatus)
                .collect(Collectors.toList());
        try {
            return zoneStatus(obZone(ServerTaskUtils.clusterOperator(ctx), zoneName).orElse(null), servers);
        } catch (ConnectorInitFailedException e) {
            log.warn("cluster of zone {} refuses connections: {}", zoneName, e.getMessage());
            return notServing(servers);
        }
    }

    /**
     * After a failed task: the zone's status from the live state (FORMER_ZONE_STATUS, else
     * UNAVAILABLE, when the cluster can't be read).
     */
    public static void restoreZone(Context ctx, String zoneName) {
        Long clusterId = ServerTaskUtils.clusterId(ctx);
        ObZoneStatus status;
        try {
            status = liveStatus(ctx, clusterId, zoneName);
        } catch (RuntimeException e) {
            log.warn("state of zone {} unknown: {}", zoneName, e.getMessage());
            String former = ctx.get(ContextKey.FORMER_ZONE_STATUS);
            status = former != null ? ObZoneStatus.valueOf(former) : ObZoneStatus.UNAVAILABLE;
        }
        Beans.clusterDaoManager().updateZone(clusterId, zoneName, status);
    }

    /** After a failed task: the cluster back to FORMER_CLUSTER_STATUS, RUNNING when not given. */
    public static void restoreCluster(Context ctx) {
        String former = StringUtils.defaultIfEmpty(ctx.get(ContextKey.FORMER_CLUSTER_STATUS),
                ObClusterStatus.RUNNING.name());
        Beans.clusterDaoManager().updateCluster(ServerTaskUtils.clusterId(ctx), ObClusterStatus.valueOf(former));
    }
}
