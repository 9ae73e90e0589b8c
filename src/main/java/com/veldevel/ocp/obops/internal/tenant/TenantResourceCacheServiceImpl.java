/*
 * Builds tenant resource views from ResourcePoolService and keeps them in two Caffeine caches: one
 * keyed by tenant id holding a single tenant's pools and units, one keyed by cluster id holding
 * every tenant's units in that cluster. Reads go through get and getAllTenantResources, which
 * validate the id and let the cache load missing entries through the compute methods. Both caches
 * share one injected executor for background refreshes, and put lets callers replace a tenant
 * entry directly.
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.TenantResourceCacheService;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.model.TenantResource;
import com.veldevel.ocp.obops.tenant.model.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TenantResourceCacheServiceImpl implements TenantResourceCacheService {

    /**
     * Per-tenant entries, loaded by computeTenantResource.
     */
    private final LoadingCache<Long, TenantResource> tenantResourceCache;
    /**
     * Per-cluster lists, loaded by computeClusterResource; these are not updated when put changes
     * a tenant entry.
     */
    private final LoadingCache<Long, List<TenantResource>> clusterResourceCache;
    private final ResourcePoolService resourcePoolService;

    @Autowired
    public TenantResourceCacheServiceImpl(@Qualifier("tenantResourceCacheExecutor")
                                                  ThreadPoolTaskExecutor executor, ResourcePoolService resourcePoolService) {

        this.resourcePoolService = resourcePoolService;
        // An entry older than 180 seconds is still returned on read, and that read starts a reload
        // on the executor. Each cache holds about 5000 entries at most before evicting.
        this.tenantResourceCache = Caffeine.newBuilder()
                .refreshAfterWrite(180, TimeUnit.SECONDS)
                .maximumSize(5000)
                .executor(executor)
                .build(tenantId -> this.computeTenantResource(tenantId));
        this.clusterResourceCache = Caffeine.newBuilder()
                .refreshAfterWrite(180, TimeUnit.SECONDS)
                .maximumSize(5000)
                .executor(executor)
                .build(clusterId -> this.computeClusterResource(clusterId));
        log.info("TenantResourceCacheServiceImpl initialized");
    }

    @Override
    public TenantResource get(Long tenantId) {
        // Null, zero or negative ids fail here before the cache is touched; on a miss, the load
        // runs in the caller's thread.
        ExceptionUtils.require(tenantId != null && tenantId > 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, tenantId);
        return this.tenantResourceCache.get(tenantId);
    }

    @Override
    public List<TenantResource> getAllTenantResources(Long clusterId) {
        ExceptionUtils.require(clusterId != null && clusterId > 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, clusterId);
        return clusterResourceCache.get(clusterId);
    }

    @Override
    public synchronized void put(Long tenantId, TenantResource tenantResource) {
        ExceptionUtils.require(tenantId != null && tenantId > 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, tenantId);
        ExceptionUtils.require(tenantResource != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, tenantResource);
        this.tenantResourceCache.put(tenantId, tenantResource);
    }

    private TenantResource computeTenantResource(Long tenantId) {
        List<ResourcePool> resourcePoolList = resourcePoolService.listResourcePool(tenantId);
        List<Unit> unitList = resourcePoolService.listUnit(tenantId);
        // obTenantId and tenantName come from the first unit, so a tenant with no units makes
        // get(0) throw and the load fails.
        Unit unit = unitList.get(0);
        return TenantResource.builder()
                .tenantId(tenantId)
                .obTenantId(unit.getObTenantId())
                .tenantName(unit.getTenantName())
                .resourcePoolList(resourcePoolList)
                .unitList(unitList)
                .build();
    }

    private List<TenantResource> computeClusterResource(Long clusterId) {
        List<Unit> unitList = resourcePoolService.listUnit(clusterId, null, null);
        // Units are grouped by obTenantId: units for 1001, 1001 and 1002 give two groups, of two
        // units and one unit.
        Map<Long, List<Unit>> tenantUnitMap = unitList.stream().collect(Collectors.groupingBy(unit -> unit.getObTenantId()));
        List<TenantResource> tenantResources = new ArrayList<>();
        tenantUnitMap.forEach((obTenantId, units) -> {
            Unit unit = units.get(0);
            // Cluster entries carry only obTenantId, name and units, with tenantId and
            // resourcePoolList left unset. Their list order follows the grouping map's iteration
            // and is not fixed.
            TenantResource tenantResource = TenantResource.builder()
                    .obTenantId(unit.getObTenantId())
                    .tenantName(unit.getTenantName())
                    .unitList(units)
                    .build();
            tenantResources.add(tenantResource);
        });
        return tenantResources;
    }
}
