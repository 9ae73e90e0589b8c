/*
 * Partition statistics of tenants: the latest collection timestamp for one tenant, and the stored
 * statistics that a query parameter selects.
 */
package com.veldevel.ocp.obops.resource;

import com.veldevel.ocp.obops.resource.model.AllTenantPartitionStats;
import com.veldevel.ocp.obops.tenant.param.GetTenantPartitionStatsParam;

public interface PartitionStatsService {

    Long latestTimestampOfTenant(Long clusterId, String tenantName, Long obTenantId);

    AllTenantPartitionStats get(GetTenantPartitionStatsParam param);
}
