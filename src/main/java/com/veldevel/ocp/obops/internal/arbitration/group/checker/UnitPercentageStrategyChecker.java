/*
 * Picks the database clusters whose arbitration service should be replaced, based on what share of
 * tenant units sit on servers that lost contact with arbitration. checkAndGetReplaceClusters
 * splits the incoming records by cluster and runs triggerReplace on each configured cluster.
 * triggerReplace applies the guard checks and loads tenant resources. triggerStrategy then
 * compares the count of affected units with the percentage threshold and, if that is reached,
 * looks for one server whose lost-contact span reaches the configured duration. The strategy and
 * cluster list are set at construction and only read afterwards.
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
public class UnitPercentageStrategyChecker implements ReplaceStrategyChecker {

    /**
     * The threshold is read as a percentage of all tenant units in a cluster. The duration is
     * compared with each server's lastInactiveTime minus lastActiveTime.
     */
    private final ReplaceStrategy replaceStrategy;

    private final List<ObClusterEntity> obClusters;

    public UnitPercentageStrategyChecker(ReplaceStrategy replaceStrategy, List<ObClusterEntity> obClusters) {
        this.replaceStrategy = replaceStrategy;
        this.obClusters = obClusters;
    }

    @Override
    public List<ObClusterEntity> checkAndGetReplaceClusters(List<ObServerArbitrationRecord> servers) {
        // Clusters with no record in the list get an empty server list.
        Map<Long, List<ObServerArbitrationRecord>> clusterStatusMap =
                servers.stream().collect(Collectors.groupingBy(ObServerArbitrationRecord::getClusterId));
        // Keeps the clusters in obClusters order. A cluster without records still goes through
        // triggerReplace but matches no units, so it cannot trigger.
        return obClusters.stream()
                .filter(cluster -> triggerReplace(cluster,
                        clusterStatusMap.getOrDefault(cluster.getId(), Collections.emptyList())))
                .collect(Collectors.toList());
    }

    private boolean triggerReplace(ObClusterEntity cluster, List<ObServerArbitrationRecord> servers) {
        log.debug("Check cluster {} replace arbitration use default strategy",
                cluster.getName());

        // A threshold of zero or below turns the strategy off for every cluster, before any status
        // check or tenant lookup.
        if (replaceStrategy.getThreshold() <= 0) {
            return false;
        }

        if (!ReplaceArbitrationCheckHelper.checkArbAndObStatusNormal(cluster)) {
            return false;
        }
        // The cache service is looked up through BeanUtils on every call rather than held as a
        // field.
        List<TenantResource> allTenantResources = BeanUtils.getBean(TenantResourceCacheService.class)
                .getAllTenantResources(cluster.getId());

        if (allTenantResources == null) {
            log.warn("Failed to get tenants resource of cluster:{}",
                    cluster.getName());
            return false;
        }

        // Collectors.toMap throws IllegalStateException if two records of this cluster share an
        // address, so addresses are expected to be unique per cluster.
        Map<String, ObServerArbitrationRecord> addressStatusMap = servers.stream()
                .collect(Collectors.toMap(ObServerArbitrationRecord::getAddress, server -> server));
        return triggerStrategy(allTenantResources, addressStatusMap);
    }

    private boolean triggerStrategy(List<TenantResource> tenantResource,
            Map<String, ObServerArbitrationRecord> addressStatusMap) {
        // Units of all tenants are pooled, so the threshold is a share of every unit in the
        // cluster, not a share per tenant.
        List<Unit> tenantUnits = tenantResource.stream().flatMap(tr -> tr.getUnitList().stream())
                .collect(Collectors.toList());

        int inactiveUnitSize = 0;

        //ONLY notify server which have unit inactive
        Set<ObServerArbitrationRecord> tenantInactiveServers = new HashSet<>();
        // Counting is per unit: a lost server hosting three units adds three to inactiveUnitSize
        // but appears once in the set.
        for (Unit unit : tenantUnits) {
            if (addressStatusMap.containsKey(unit.getAddress())) {
                log.info("Tenant {} unit {} lost connect with arbitration",
                        unit.getTenantName(), unit.getAddress());
                inactiveUnitSize ++;
                tenantInactiveServers.add(addressStatusMap.get(unit.getAddress()));
            }
        }

        // Example: threshold 30 with 7 units gives ceil(2.1) = 3, so three affected units suffice.
        // With no units the bound is 0 and is reached, but the server set is then empty, so
        // nothing triggers.
        if (inactiveUnitSize >= Math.ceil((replaceStrategy.getThreshold() * tenantUnits.size() / 100.0))) {
            log.info("{} units lost connect with arbitration, more than threshold {}% of all units count {}",
                    inactiveUnitSize, replaceStrategy.getThreshold(), tenantUnits.size());
            // Records without a last active time are dropped, because the span below cannot be
            // computed for them.
            tenantInactiveServers = tenantInactiveServers.stream()
                    .filter(inactiveServer -> inactiveServer.getLastActiveTime() != null)
                    .collect(Collectors.toSet());
            for (ObServerArbitrationRecord server : tenantInactiveServers) {
                // Example: last active 1000 and last inactive 7000 give a span of 6000, which
                // triggers when the duration is 6000 or less.
                long inactiveTime = (server.getLastInactiveTime() - server.getLastActiveTime());
                if (inactiveTime >= replaceStrategy.getDuration()) {
                    log.info("Server {} lost connect time:{}, longer than threshold {}, trigger replace",
                            server.getAddress(), inactiveTime, replaceStrategy.getDuration());
                    // One server over the duration is enough; the set's iteration order does not
                    // change the result.
                    return true;
                }
            }
        }
        // Reached when the unit threshold is missed or no remaining server has been lost long
        // enough.
        return false;
    }
}
