/*
 * Reads and writes cluster resource settings kept as cluster and tenant parameters: the cgroup and
 * rebalance switches, the overselling factor stored as resource_hard_limit, and the minimum unit
 * memory. Four Caffeine loading caches keyed by cluster id are built in init and sit in front of
 * the private loaders ending in 0, which query the parameter service and return null when a
 * parameter is absent. The modify path writes parameters, waits, and then invalidates and
 * refreshes the affected caches. It reads the result back through the uncached loaders.
 */
package com.veldevel.ocp.obops.internal.resource;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.model.ObParameterValue;
import com.veldevel.ocp.obops.resource.ClusterResourceService;
import com.veldevel.ocp.obops.resource.model.ClusterResourceSettings;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ClusterResourceServiceImpl implements ClusterResourceService {

    private static final String ENABLE_CGROUP_PARAMETER = "enable_cgroup";
    private static final String ENABLE_REBALANCE_PARAMETER = "enable_rebalance";
    private static final String MIN_UNIT_MEMORY_BYTE_PARAMETER = "__min_full_resource_pool_memory";

    /**
     * These stay null until init runs after injection, so the cached getters need init to have run
     * first.
     */
    private LoadingCache<Long, Boolean> cgroupEnabledCache;
    private LoadingCache<Long, Boolean> rebalanceEnabledCache;
    private LoadingCache<Long, Integer> oversellFactorCache;
    private LoadingCache<Long, Long> minUnitMemoryByteCache;

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private ObParameterService obParameterService;

    /**
     * With refreshAfterWrite, an entry older than three minutes is still returned on access while
     * a reload starts in the background. A loader that returns null caches nothing, so get returns
     * null and calls the loader again next time.
     */
    @PostConstruct
    public void init() {
        cgroupEnabledCache = Caffeine.newBuilder().refreshAfterWrite(3, TimeUnit.MINUTES)
                .build(clusterId -> getCgroupEnabled0(clusterId));
        rebalanceEnabledCache = Caffeine.newBuilder().refreshAfterWrite(3, TimeUnit.MINUTES)
                .build(clusterId -> getRebalanceEnabled0(clusterId));
        oversellFactorCache = Caffeine.newBuilder().refreshAfterWrite(3, TimeUnit.MINUTES)
                .build(clusterId -> getOversellingFactor0(clusterId));
        minUnitMemoryByteCache = Caffeine.newBuilder().refreshAfterWrite(3, TimeUnit.MINUTES)
                .build(clusterId -> getMinUnitMemoryByte0(clusterId));
    }

    /**
     * Reads straight from the loaders, bypassing the caches; either field is null when its
     * parameter is absent.
     */
    public ClusterResourceSettings getClusterResourceSettings(Long clusterId) {
        Boolean rebalanceEnabled = getRebalanceEnabled0(clusterId);
        Integer oversellingFactor = getOversellingFactor0(clusterId);
        return ClusterResourceSettings.builder()
                .rebalanceEnabled(rebalanceEnabled)
                .oversellingFactor(oversellingFactor)
                .build();
    }

    public Boolean getCgroupEnabled(Long clusterId) {
        return cgroupEnabledCache.get(clusterId);
    }

    /**
     * The uncached path neither reads nor updates the cache.
     */
    public Boolean getCgroupEnabled(Long clusterId, boolean useCache) {
        if (useCache) {
            return getCgroupEnabled(clusterId);
        } else {
            return getCgroupEnabled0(clusterId);
        }
    }

    public Boolean getRebalanceEnabled(Long clusterId) {
        return rebalanceEnabledCache.get(clusterId);
    }

    @Override
    public Integer getOversellingFactor(Long clusterId) {
        return oversellFactorCache.get(clusterId);
    }

    public Long getMinUnitMemoryByte(Long clusterId) {
        return minUnitMemoryByteCache.get(clusterId);
    }

    private Boolean getCgroupEnabled0(Long clusterId) {
        Optional<ObParameterValue> obParameterValue = obParameterService.getClusterParameter(clusterId, ENABLE_CGROUP_PARAMETER);
        // True if any of the parameter's values parses as true, ignoring case, so values ["false",
        // "True"] give true; a missing parameter gives null.
        return obParameterValue.map(parameterValue -> parameterValue.getValues().stream().anyMatch(Boolean::parseBoolean)).orElse(null);
    }

    private Boolean getRebalanceEnabled0(Long clusterId) {
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        Optional<ObParameterValue> obParameterValue;
        if (ObSdkUtils.versionAfter(clusterEntity.getObVersion(), "4.2.0.0")) {
            Long sysTenantId = tenantDaoManager.getSysTenant(clusterId).getId();
            obParameterValue = obParameterService.getTenantParameter(sysTenantId, ENABLE_REBALANCE_PARAMETER);
        } else {
            obParameterValue = obParameterService.getClusterParameter(clusterId, ENABLE_REBALANCE_PARAMETER);
        }
        // Any single value other than "true" in any case yields false.
        return obParameterValue.map(ObParameterValue::getOneValue).map(Boolean::parseBoolean).orElse(null);
    }

    private Integer getOversellingFactor0(Long clusterId) {
        Optional<ObParameterValue> obParameterValue = obParameterService.getClusterParameter(clusterId, "resource_hard_limit");
        // A value that is not an integer makes parseInt throw NumberFormatException, which
        // propagates out of the loader and any cache get.
        return obParameterValue.map(ObParameterValue::getOneValue).map(Integer::parseInt).orElse(null);
    }

    private Long getMinUnitMemoryByte0(Long clusterId) {
        Optional<ObParameterValue> obParameterValue = obParameterService.getHiddenClusterParameter(clusterId, MIN_UNIT_MEMORY_BYTE_PARAMETER);
        return obParameterValue.map(ObParameterValue::getOneValue).map(Long::parseLong).orElse(null);
    }

    /**
     * Only non-null fields are written. On newer versions rebalance goes to the sys tenant, so the
     * cluster call may receive only the factor or an empty list.
     */
    public ClusterResourceSettings modifyClusterResourceSettings(Long clusterId, ClusterResourceSettings settings) {
        List<SetObParameter> parameters = new ArrayList<>();
        if (settings.getRebalanceEnabled() != null) {
            SetObParameter rebalance = SetObParameter.plain(ENABLE_REBALANCE_PARAMETER, settings.getRebalanceEnabled().toString());
            // written at the level getRebalanceEnabled0 reads it: the sys tenant's from 4.2.0.0 on
            if (ObSdkUtils.versionAfter(clusterDaoManager.nullSafeGetCluster(clusterId).getObVersion(), "4.2.0.0")) {
                obParameterService.setTenantParameters(tenantDaoManager.getSysTenant(clusterId).getId(), List.of(rebalance));
            } else {
                parameters.add(rebalance);
            }
        }
        if (settings.getOversellingFactor() != null) {
            parameters.add(SetObParameter.plain("resource_hard_limit", settings.getOversellingFactor()));
        }
        obParameterService.setClusterParameters(clusterId, parameters);

        try {
            // If interrupted, the flag is restored and the method continues at once instead of
            // finishing the wait.
            TimeUnit.SECONDS.sleep(3L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if (settings.getRebalanceEnabled() != null) {
            // Invalidating first drops the old value so a get cannot return it; refresh then
            // starts a reload. The cgroup and minimum-memory caches are untouched because they are
            // not written here.
            rebalanceEnabledCache.invalidate(clusterId);
            rebalanceEnabledCache.refresh(clusterId);
        }
        if (settings.getOversellingFactor() != null) {
            oversellFactorCache.invalidate(clusterId);
            oversellFactorCache.refresh(clusterId);
        }

        // The returned settings come from the uncached loaders, so they do not depend on the
        // refreshes above having finished.
        return getClusterResourceSettings(clusterId);
    }

}
