/*
 * Cache contract for TenantResource: lookup and put by tenant id, plus all entries of a cluster.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.obops.tenant.model.TenantResource;
import java.util.List;

public interface TenantResourceCacheService {

    TenantResource get(Long tenantId);

    List<TenantResource> getAllTenantResources(Long clusterId);

    void put(Long tenantId, TenantResource tenantResource);
}
