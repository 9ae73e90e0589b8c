package com.veldevel.ocp.obops.tenant.event;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The service name of a tenant changed (a null name: removed).
 */
@Getter
@AllArgsConstructor
public class UpdateServiceNameEvent {

    private final ObTenantEntity tenantEntity;
    private final String serviceName;
    private final ServiceNameStatus serviceNameStatus;
}
