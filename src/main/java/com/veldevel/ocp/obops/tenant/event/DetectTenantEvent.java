package com.veldevel.ocp.obops.tenant.event;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A tenant found in an ob cluster and newly saved in the metadb.
 */
@Getter
@AllArgsConstructor
public class DetectTenantEvent {

    private final ObTenantEntity tenantEntity;
}
