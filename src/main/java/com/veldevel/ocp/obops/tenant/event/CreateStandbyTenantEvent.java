package com.veldevel.ocp.obops.tenant.event;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A standby tenant was saved (CREATING) and its creation task submitted.
 */
@Getter
@AllArgsConstructor
public class CreateStandbyTenantEvent {

    private final ObTenantEntity standby;
    private final String primaryClusterName;
    private final String primaryTenantName;
}
