package com.veldevel.ocp.core.mc.operation.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identity of a tenant across platform clusters.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class McTenantKey {

    /** The key of "no tenant", e.g. the primary of a tenant without one. */
    public static final McTenantKey EMPTY_KEY = new McTenantKey(null, null);

    private Long ocpClusterId;
    private Long tenantId;

    public static McTenantKey keyOf(McObTenant tenant) {
        return new McTenantKey(tenant.getOcpClusterId(), tenant.getTenantId());
    }

    public static McTenantKey primaryKeyOf(McObTenant tenant) {
        return new McTenantKey(tenant.getPrimaryTenantOcpClusterId(), tenant.getPrimaryTenantId());
    }
}
