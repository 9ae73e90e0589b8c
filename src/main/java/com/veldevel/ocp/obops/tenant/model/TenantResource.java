package com.veldevel.ocp.obops.tenant.model;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Resource pools and units of a tenant, as cached from the ob cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantResource {

    private Long tenantId;
    private Long obTenantId;
    private String tenantName;
    private List<ResourcePool> resourcePoolList;
    private List<Unit> unitList;
}
