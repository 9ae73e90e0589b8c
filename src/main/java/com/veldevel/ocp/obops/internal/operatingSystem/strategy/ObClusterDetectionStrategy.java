/*
 * Detects the operating system of an OB cluster's package by picking one server in the requested
 * zone whose host agent is alive. On that server it reads the package name under the cluster's run
 * path, or under the install path when the run path is empty. The cluster comes from
 * ClusterDaoManager, the path from the cluster attributes, and the remote read from
 * OperatingSystemDetectUtils. Any failure, missing zone, empty path or lack of a live agent gives
 * null instead of an exception.
 */
package com.veldevel.ocp.obops.internal.operatingSystem.strategy;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.internal.operatingSystem.OperatingSystemDetectUtils;
import com.veldevel.ocp.obops.operatingSystem.OsVersionDetectionStrategy;
import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionContext;
import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionTypeEnum;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ObClusterDetectionStrategy implements OsVersionDetectionStrategy {

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private HostAgentService hostAgentService;

    @Override
    public PackageOsDetectionTypeEnum getStrategyType() {
        return PackageOsDetectionTypeEnum.OB;
    }

    @Override
    public String detect(PackageOsDetectionContext context) {
        try {
            Long clusterId = context.getClusterId();
            String zoneName = context.getZoneName();

            ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
            // Zone names are matched exactly; a null zoneName matches nothing and ends in the
            // no-zone branch, and only the first match is used.
            ObZoneEntity zone = cluster.getZones().stream().filter(z -> z.getName().equals(zoneName)).findFirst()
                    .orElse(null);
            if (zone == null || CollectionUtils.isEmpty(zone.getServers())) {
                log.info("Zone {} is null or has no servers, skip detection", zoneName);
                return null;
            }
            ClusterAttributes attributes = ClusterAttributesHelper.getClusterAttributesFromObCluster(cluster);

            // The run path wins when it is set: runPath /a with installPath /b gives /a, while an
            // empty runPath falls back to /b.
            String installPath =
                    StringUtils.isEmpty(attributes.getRunPath()) ? attributes.getInstallPath() : attributes.getRunPath();
            if (StringUtils.isEmpty(installPath)) {
                log.warn("InstallPath is empty for cluster: {}", clusterId);
                return null;
            }
            // Only the chosen zone's servers are probed, in stream order, and findFirst stops at
            // the first live agent, so later servers are not checked.
            Optional<ObServerEntity> availableServer = zone.getServers().stream()
                    .filter(serverEntity -> hostAgentService.checkAgentAlive(serverEntity.getHostId()))
                    .findFirst();
            if (availableServer.isEmpty()) {
                log.warn("No available server found for cluster: {}", clusterId);
                return null;
            }
            ObServerEntity server = availableServer.get();
            return OperatingSystemDetectUtils.detectServerOperatingSystem(server.getHostId(), installPath);
        } catch (Exception e) {
            log.error("Failed to detect OS version for OB cluster: {}, zone: {}",
                    context.getClusterId(), context.getZoneName(), e);
            return null;
        }
    }
}
