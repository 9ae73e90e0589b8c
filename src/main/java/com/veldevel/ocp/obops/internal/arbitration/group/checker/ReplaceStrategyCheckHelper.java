/*
 * Checks a smaller status gate than ReplaceArbitrationCheckHelper: the cluster is running, its
 * arbitration service is not in operation, and every server is running.
 */
package com.veldevel.ocp.obops.internal.arbitration.group.checker;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ReplaceStrategyCheckHelper {

    /**
     * The arbitration service is read without a null check, so callers must pass clusters that
     * have one.
     */
    public static boolean checkArbAndObStatusNormal(ObClusterEntity cluster) {
        if (!cluster.getStatus().isRunning()) {
            log.info("Cluster {} is not running", cluster.getName());
            return false;
        }
        if (cluster.getArbitrationService().getStatus().inOperation()) {
            log.info("Cluster {}'s arbitration {} is in operation", cluster.getName(),
                cluster.getArbitrationService().getServiceName());
            return false;
        }
        List<ObServerEntity> servers = cluster.getServers();
        return servers.stream().allMatch(server -> server.getStatus().isRunning());
    }
}
