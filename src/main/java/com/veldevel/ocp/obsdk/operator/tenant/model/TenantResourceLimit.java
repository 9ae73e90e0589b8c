package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Use and limit of one resource of a tenant on one server.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantResourceLimit {

    private Long tenantId;

    private String zone;

    private String svrIp;

    private Integer svrPort;

    private String resourceName;

    private Long currentUtilization;

    private Long limitValue;
}
