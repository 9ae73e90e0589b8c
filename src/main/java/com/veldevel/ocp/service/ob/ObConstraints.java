package com.veldevel.ocp.service.ob;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;

/**
 * Rules an ob cluster imposes on operations.
 */
public final class ObConstraints {

    private ObConstraints() {
    }

    /** A host runs at most one observer, and never next to an arbitration service. */
    public static void checkHostAvailableForOb(Host host) {
        HostServiceManager hostServiceManager = BeanUtils.getBean(HostServiceManager.class);
        boolean used = hostServiceManager.isServiceOnHost(HostServiceType.OB_CLUSTER, host.getId())
                || hostServiceManager.isServiceOnHost(HostServiceType.ARBITRATION, host.getId());
        ExceptionUtils.illegalArgs(!used, ErrorCodes.OB_SERVER_HOST_ALREADY_IN_USE, host.getInnerIpAddress());
    }

    /**
     * The zones left running after the stop must still be a majority of all zones, or the cluster
     * loses its paxos majority. E.g. with 3 running zones one may stop, not two.
     */
    public static void validateStopZoneCondition(ObClusterEntity cluster, List<String> zoneNames) {
        int total = cluster.getZones().size();
        long remainRunning = cluster.getZones().stream()
                .filter(zone -> zone.getStatus() == ObZoneStatus.RUNNING)
                .filter(zone -> !zoneNames.contains(zone.getName()))
                .count();
        ExceptionUtils.illegalArgs(remainRunning * 2 > total, ErrorCodes.OB_ZONE_STOP_BREAKS_MAJORITY,
                cluster.getName(), zoneNames);
    }
}
