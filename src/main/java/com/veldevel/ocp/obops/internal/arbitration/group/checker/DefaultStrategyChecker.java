/*
 * Decides which clusters need their arbitration service replaced under the default strategy, given
 * arbitration records for observers. Records are grouped by cluster, and each candidate cluster
 * must first pass the shared status gate in ReplaceArbitrationCheckHelper. Each
 * arbitration-enabled tenant is then checked against its cached unit layout. A tenant triggers
 * when the zones holding its flagged units reach half its locality zone count and some flagged
 * server has stayed disconnected for at least the strategy duration. One triggering tenant is
 * enough to select the cluster.
 */
package com.veldevel.ocp.obops.internal.arbitration.group.checker;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.arbitration.ObServerArbitrationRecord;
import com.veldevel.ocp.core.model.arbitration.ReplaceStrategy;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.LocalityUtils;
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

import org.apache.commons.collections4.CollectionUtils;

@Data
@Slf4j
public class DefaultStrategyChecker implements ReplaceStrategyChecker {

    /**
     * Candidate clusters; only these are evaluated, so records carrying other cluster ids are
     * ignored.
     */
    private final List<ObClusterEntity> obClusters;
    /**
     * Supplies the duration that a flagged server's disconnection must reach.
     */
    private final ReplaceStrategy replaceStrategy;

    public DefaultStrategyChecker(ReplaceStrategy replaceStrategy, List<ObClusterEntity> obClusters) {
        this.replaceStrategy = replaceStrategy;
        this.obClusters = obClusters;
    }

    @Override
    public List<ObClusterEntity> checkAndGetReplaceClusters(List<ObServerArbitrationRecord> servers) {
        // A cluster with no records gets an empty list and is not selected, because no server
        // record exists to time.
        Map<Long, List<ObServerArbitrationRecord>> clusterStatusMap = servers.stream().collect(
            Collectors.groupingBy(ObServerArbitrationRecord::getClusterId));
        return obClusters.stream()
            .filter(cluster -> triggerReplace(cluster,
                clusterStatusMap.getOrDefault(cluster.getId(), Collections.emptyList())))
            .collect(Collectors.toList());
    }

    /**
     * trigger replace requires:
     * 1. cluster status is running
     * 2. arbitration of cluster exists
     * 3. arbitration of cluster is not in operation
     * 4. arbitration group that the arb belongs to enabled auto replace arbitration
     * 5. all servers of cluster is running
     * 6. at least one ob-tenant of cluster enabled arbitration
     * 7. at least half of an ob-tenant's zones have unit servers lost connect with arbitration
     * 8. trigger strategy is satisfied
     *
     * @param cluster cluster for checking
     * @param servers servers of the cluster
     * @return trigger replace true/false
     */
    private boolean triggerReplace(ObClusterEntity cluster, List<ObServerArbitrationRecord> servers) {
        log.debug("Check cluster {} replace arbitration use default strategy", cluster.getName());
        if (!ReplaceArbitrationCheckHelper.checkArbAndObStatusNormal(cluster)) {
            return false;
        }
        // Presence of an address in this map is what marks a unit as disconnected from
        // arbitration; Collectors.toMap throws IllegalStateException if two records share an
        // address.
        Map<String, ObServerArbitrationRecord> addressStatusMap = servers.stream().collect(Collectors.toMap(
            ObServerArbitrationRecord::getAddress, server -> server));
        List<ObTenantEntity> tenantList = cluster.getTenants().stream()
            .filter(tenant -> tenant.getArbitrationStatus().isEnabled())
            .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(tenantList)) {
            log.debug("Cluster {} has not tenant enable arbitration", cluster.getName());
            return false;
        }
        // The cache service is looked up from the bean context on every call rather than held as a
        // field.
        TenantResourceCacheService tenantResourceCacheService = BeanUtils.getBean(TenantResourceCacheService.class);
        List<TenantResource> allTenantResources = tenantResourceCacheService.getAllTenantResources(cluster.getId());
        // A null list means the resources could not be fetched, so the cluster is not selected.
        if (allTenantResources == null) {
            log.warn("Failed to get tenants resource of cluster:{}", cluster.getName());
            return false;
        }
        // Keyed by ob tenant id; an enabled tenant with no entry gets null and is rejected in
        // tenantTriggerStrategy.
        Map<Long, TenantResource> tenantResourceMap = allTenantResources.stream().collect(
            Collectors.toMap(TenantResource::getObTenantId, resource -> resource));
        // anyMatch stops at the first tenant that triggers.
        return tenantList.stream()
            .anyMatch(tenant -> tenantTriggerStrategy(tenant, tenantResourceMap.get(tenant.getObTenantId()),
                addressStatusMap));
    }

    /**
     * Applies the zone-count rule and then the duration rule; failing either returns false.
     */
    private boolean tenantTriggerStrategy(ObTenantEntity tenant, TenantResource tenantResource,
                                          Map<String, ObServerArbitrationRecord> addressStatusMap) {
        if (tenantResource == null) {
            log.warn("Failed to get resource of tenant {}", tenant.getName());
            return false;
        }
        List<Unit> tenantUnits = tenantResource.getUnitList();
        Set<String> inactiveStatusZones = new HashSet<>();
        Set<ObServerArbitrationRecord> tenantInactiveServers = new HashSet<>();
        for (Unit unit : tenantUnits) {
            if (addressStatusMap.containsKey(unit.getAddress())) {
                log.info("Tenant {} unit {} lost connect with arbitration", tenant.getName(), unit.getAddress());
                inactiveStatusZones.add(unit.getZoneName());
                tenantInactiveServers.add(addressStatusMap.get(unit.getAddress()));
            }
        }
        // Zone names are parsed from the tenant's locality string, and only their count is used
        // below.
        List<String> tenantZoneList = LocalityUtils.getZoneList(tenant.getLocality());
        // check half replica inactive
        if (halfReplicaInactive(tenantZoneList, inactiveStatusZones)) {
            log.info("Tenant {} has more than half replica lost connect with arbitration", tenant.getName());
            // Records without a last-active time are dropped, since the disconnection length below
            // needs it.
            tenantInactiveServers = tenantInactiveServers.stream()
                .filter(server -> server.getLastActiveTime() != null)
                .collect(Collectors.toSet());
            for (ObServerArbitrationRecord server : tenantInactiveServers) {
                // Example: last active 1000 and last inactive 1400 give 400, which triggers with a
                // duration of 300 but not with 500.
                long inactiveTime = server.getLastInactiveTime() - server.getLastActiveTime();
                if (inactiveTime >= replaceStrategy.getDuration()) {
                    log.info("Tenant {} server {} lost connect time: {}s, longer than threshold: {}s, trigger replace",
                        tenant.getName(), server.getAddress(), inactiveTime, replaceStrategy.getDuration());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Integer division rounds half the zone count down: 3 zones need 1 flagged zone, while 4 or 5
     * zones need 2.
     */
    private boolean halfReplicaInactive(List<String> tenantZoneList, Set<String> inactiveStatusZones) {
        return inactiveStatusZones.size() >= tenantZoneList.size() / 2;
    }
}
