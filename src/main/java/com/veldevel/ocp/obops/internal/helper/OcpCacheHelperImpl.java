/*
 * Invalidates cached resource data after an OB cluster's or tenant's resources change, by passing
 * cache keys scoped to the given IDs to the injected cache event publisher.
 */
package com.veldevel.ocp.obops.internal.helper;

import com.veldevel.ocp.core.cache.event.CacheEventPublisher;
import com.veldevel.ocp.core.cache.model.CacheKey;
import com.veldevel.ocp.obops.helper.OcpCacheHelper;

import jakarta.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class OcpCacheHelperImpl implements OcpCacheHelper {

    @Resource
    private CacheEventPublisher cacheEventPublisher;

    @Override
    public void clusterResourceChanged(Long clusterId, Long tenantId) {
        log.info("Ob cluster resource has been changed, cluster {}, tenant {}, notify ocp cache", clusterId, tenantId);
        // Each ID is handled on its own, so a call may clear only the cluster keys, only the
        // tenant keys, both, or nothing when both IDs are null.
        if (clusterId != null) {
            cacheEventPublisher.cleanCache(
                    CacheKey.of("cluster.server.resource.stat", clusterId),
                    CacheKey.of("cluster.resource.stat", clusterId),
                    CacheKey.of("cluster.resource.tenant.assigned", clusterId),
                    CacheKey.of("cluster.unit", clusterId));
        }
        if (tenantId != null) {
            cacheEventPublisher.cleanCache(
                    CacheKey.of("tenant.resource-pool", tenantId),
                    CacheKey.of("tenant.unit", tenantId));
        }
    }

}
