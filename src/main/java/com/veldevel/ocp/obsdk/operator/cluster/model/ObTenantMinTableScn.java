package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The smallest table SCNs of a tenant, by table kind.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTenantMinTableScn {

    private Long tenantId;

    private Long minSysTableScn;

    private Long minUserTableScn;
}
