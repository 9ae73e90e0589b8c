/*
 * Detects the operating system of an OBProxy cluster's package by reading it on every proxy server
 * and voting on the results. Each read uses the cluster's run path, falling back to the install
 * path when the run path is empty. Servers that yield null are left out of the count, and the most
 * frequent version is returned. Any exception, or the absence of a usable path, server or result,
 * gives null.
 */
package com.veldevel.ocp.obops.internal.operatingSystem.strategy;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.obops.internal.operatingSystem.OperatingSystemDetectUtils;
import com.veldevel.ocp.obops.operatingSystem.OsVersionDetectionStrategy;
import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionContext;
import com.veldevel.ocp.obops.operatingSystem.model.PackageOsDetectionTypeEnum;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ObproxyDetectionStrategy implements OsVersionDetectionStrategy {

    @Autowired
    private ObproxyDaoManager obproxyDaoManager;

    @Override
    public PackageOsDetectionTypeEnum getStrategyType() {
        return PackageOsDetectionTypeEnum.OBPROXY;
    }

    @Override
    public String detect(PackageOsDetectionContext context) {
        try {
            ObproxyClusterEntity cluster = obproxyDaoManager.nullSafeGetCluster(context.getClusterId());
            String installPath = StringUtils.isEmpty(cluster.getRunPath()) ? cluster.getInstallPath()
                    : cluster.getRunPath();
            if (StringUtils.isEmpty(installPath)) {
                log.warn("Obproxy cluster: {} install path is empty", cluster.getId());
                return null;
            }
            Set<ObproxyServerEntity> proxyServers = cluster.getServers();
            if (CollectionUtils.isEmpty(proxyServers)) {
                log.info("Obproxy cluster: {} has no servers", cluster.getId());
                return null;
            }
            Map<String, Integer> osVersionCount = new HashMap<>();
            // Every server is probed one after another, costing one agent round trip per server;
            // an exception on any one aborts the loop, and the whole detection returns null
            // through the catch.
            proxyServers.forEach(proxy -> {
                String packageOperatingSystem =
                        OperatingSystemDetectUtils.detectServerOperatingSystem(proxy.getHostId(), installPath);
                if (packageOperatingSystem != null) {
                    // merge starts a version at 1 and adds 1 on each repeat, so three servers
                    // reporting A, A, B give {A=2, B=1}.
                    osVersionCount.merge(packageOperatingSystem, 1, Integer::sum);
                }
            });
            if (osVersionCount.isEmpty()) {
                return null;
            }
            return handleMixedOsVersions(osVersionCount);
        } catch (Exception e) {
            log.error("Failed to detect OS version for OBProxy cluster: {}", context.getClusterId(), e);
            return null;
        }
    }

    private String handleMixedOsVersions(Map<String, Integer> osVersionCount) {
        // With {A=2, B=1} the max by count returns A; when counts tie, the winner depends on
        // HashMap iteration order and is not fixed.
        if (osVersionCount.size() == 1) {
            return osVersionCount.keySet().iterator().next();
        } else {
            return osVersionCount.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey)
                    .orElse(null);
        }
    }
}
