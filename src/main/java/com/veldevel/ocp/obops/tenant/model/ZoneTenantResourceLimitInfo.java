package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.obsdk.enums.TenantResourceType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Use and limit of one resource of a tenant, summed over the units of a zone.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ZoneTenantResourceLimitInfo {

    private Long tenantId;
    private String zone;
    private TenantResourceType resourceType;
    private Long currentUtilization;
    private Long limitValue;
}
