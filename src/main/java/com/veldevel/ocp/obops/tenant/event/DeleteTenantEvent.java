package com.veldevel.ocp.obops.tenant.event;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A tenant was removed from the metadb. With deleteTenantInfo the data tied to it goes too
 * (false when only its cluster is moved out).
 */
@Getter
@AllArgsConstructor
public class DeleteTenantEvent {

    private final ObTenantEntity tenantEntity;
    private final boolean deleteTenantInfo;

    public Long getTenantId() {
        return tenantEntity.getId();
    }

    /** Same as {@link #getTenantEntity()}. */
    public ObTenantEntity getTenant() {
        return tenantEntity;
    }
}
