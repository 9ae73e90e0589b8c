/*
 * Selects clusters for arbitration replacement under the unit count strategy. After a
 * positive-threshold check and the shared gate in ReplaceArbitrationCheckHelper, it pools every
 * tenant's units from the resource cache. It then counts the distinct server addresses among those
 * units that appear in the arbitration records, and that count must reach the threshold. At least
 * one flagged server must also have stayed disconnected for the strategy duration.
 */
package com.veldevel.ocp.obops.internal.arbitration.group.checker;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.arbitration.ObServerArbitrationRecord;
import com.veldevel.ocp.core.model.arbitration.ReplaceStrategy;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantResourceCacheService;
import com.veldevel.ocp.obops.tenant.model.TenantResource;
import com.veldevel.ocp.obops.tenant.model.Unit;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
public class UnitCountStrategyChecker implements ReplaceStrategyChecker {

    /**
     * Provides the threshold, counted in distinct flagged servers, and the disconnection duration.
     */
    private final ReplaceStrategy replaceStrategy;
    private final List<ObClusterEntity> obClusters;

    public UnitCountStrategyChecker(ReplaceStrategy replaceStrategy, List<ObClusterEntity> obClusters) {
        this.replaceStrategy = replaceStrategy;
        this.obClusters = obClusters;
    }

    @Override
    public List<ObClusterEntity> checkAndGetReplaceClusters(List<ObServerArbitrationRecord> servers) {
        Map<Long, List<ObServerArbitrationRecord>> clusterStatusMap = servers.stream().collect(
            Collectors.groupingBy(ObServerArbitrationRecord::getClusterId));
        // Each cluster is tested only with its own records; a cluster with none gets an empty
        // list, counts zero flagged servers and cannot reach a positive threshold.
        return obClusters.stream()
            .filter(cluster -> triggerReplace(cluster,
                clusterStatusMap.getOrDefault(cluster.getId(), Collections.emptyList())))
            .collect(Collectors.toList());
    }

    private boolean triggerReplace(ObClusterEntity cluster, List<ObServerArbitrationRecord> servers) {
        log.debug("Check cluster {} replace arbitration use UNIT COUNT strategy", cluster.getName());
        // skip if unit count threshold is not positive
        if (replaceStrategy.getThreshold() <= 0) {
            return false;
        }
        // Runs after the threshold test, so a non-positive threshold rejects the cluster without
        // any status logging.
        if (!ReplaceArbitrationCheckHelper.checkArbAndObStatusNormal(cluster)) {
            return false;
        }
        TenantResourceCacheService tenantResourceCacheService = BeanUtils.getBean(TenantResourceCacheService.class);
        List<TenantResource> allTenantResources = tenantResourceCacheService.getAllTenantResources(cluster.getId());
        if (allTenantResources == null) {
            log.warn("Failed to get tenants resource of cluster:{}", cluster.getName());
            return false;
        }
        // Presence of an address here marks a unit as disconnected; Collectors.toMap throws
        // IllegalStateException if two records share an address.
        Map<String, ObServerArbitrationRecord> addressStatusMap = servers.stream().collect(
            Collectors.toMap(ObServerArbitrationRecord::getAddress, server -> server));
        return triggerStrategy(allTenantResources, addressStatusMap);
    }

    private boolean triggerStrategy(List<TenantResource> tenantResource,
                                    Map<String, ObServerArbitrationRecord> addressStatusMap) {
        // Units of every tenant are pooled, including tenants that have not enabled arbitration.
        List<Unit> tenantUnits = tenantResource.stream()
            .flatMap(tr -> tr.getUnitList().stream())
            .collect(Collectors.toList());
        // Addresses are counted rather than units: two units on server s1 and one on s2, with both
        // servers flagged, count 2, and with only s1 flagged they count 1.
        Set<String> inactiveUnitAddressSet = new HashSet<>();
        Set<ObServerArbitrationRecord> tenantInactiveServers = new HashSet<>();
        for (Unit unit : tenantUnits) {
            if (addressStatusMap.containsKey(unit.getAddress())) {
                log.info("Tenant {} unit {} lost connect with arbitration", unit.getTenantName(), unit.getAddress());
                inactiveUnitAddressSet.add(unit.getAddress());
                tenantInactiveServers.add(addressStatusMap.get(unit.getAddress()));
            }
        }
        // check ready to replace
        if (inactiveUnitAddressSet.size() >= replaceStrategy.getThreshold()) {
            log.info("{} units lost connect with arbitration, more than threshold:{}",
                inactiveUnitAddressSet.size(), replaceStrategy.getThreshold());
            // Records without a last-active time are dropped, since the subtraction below needs
            // it.
            tenantInactiveServers = tenantInactiveServers.stream()
                .filter(server -> server.getLastActiveTime() != null)
                .collect(Collectors.toSet());
            for (ObServerArbitrationRecord server : tenantInactiveServers) {
                // Example: last active 1000 and last inactive 1400 give 400, which triggers with a
                // duration of 300 but not with 500.
                long inactiveTime = server.getLastInactiveTime() - server.getLastActiveTime();
                if (inactiveTime >= replaceStrategy.getDuration()) {
                    log.info("Server {} lost connect time:{}s, longer than threshold:{}s, trigger replace",
                        server.getAddress(), inactiveTime, replaceStrategy.getDuration());
                    return true;
                }
            }
        }
        // Reached when too few servers are flagged or no flagged server has been disconnected long
        // enough.
        return false;
    }
}
