/*
 * Shared status gate applied by the shown checkers before they look at tenants. It returns false
 * at the first failed condition, logging why, and returns true only when every condition holds.
 */
package com.veldevel.ocp.obops.internal.arbitration.group.checker;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ReplaceArbitrationCheckHelper {

    public static boolean checkArbAndObStatusNormal(ObClusterEntity cluster) {
        if (!cluster.getStatus().isRunning()) {
            log.info("Cluster {} is not running", cluster.getName());
            return false;
        }
        // This check comes first because the next three conditions all dereference the arbitration
        // service.
        if (cluster.getArbitrationService() == null) {
            log.info("Cluster {}'s arbitration is null", cluster.getName());
            return false;
        }
        if (cluster.getArbitrationService().getStatus().inOperation()) {
            log.info("Cluster {}'s arbitration {} is in operation", cluster.getName(),
                cluster.getArbitrationService().getServiceName());
            return false;
        }
        if (cluster.getArbitrationService().getArbitrationServiceGroup() == null) {
            log.info("Cluster {} is not belong to any arbitration group", cluster.getName());
            return false;
        }
        if (!cluster.getArbitrationService().getArbitrationServiceGroup().getAutoReplaceEnabled()) {
            log.info("Cluster {}'s arbitration group is not enabled auto replace arbitration", cluster.getName());
            return false;
        }
        // allMatch is true for an empty server list, so a cluster with no servers passes this
        // condition.
        boolean allServerRunning = cluster.getServers().stream()
            .allMatch(server -> server.getStatus().isRunning());
        if (!allServerRunning) {
            log.info("Cluster {}'s servers is not all running", cluster.getName());
            return false;
        }
        // Compares against the ENABLED constant with equals, so a null status counts as not
        // enabled.
        boolean tenantEnabledArbitration = cluster.getTenants().stream()
            .anyMatch(tenant -> TenantArbitrationStatus.ENABLED.equals(tenant.getArbitrationStatus()));
        if (!tenantEnabledArbitration) {
            log.info("Cluster {} has no tenant enabled arbitration", cluster.getName());
            return false;
        }
        return true;
    }
}
