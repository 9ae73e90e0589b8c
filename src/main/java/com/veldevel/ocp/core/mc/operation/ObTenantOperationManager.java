package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The tenants in the metadb of a platform cluster, as other platform clusters see them.
 */
@Component
@ConditionalOnProperty(name = "ocp.multi-cluster.enabled", havingValue = "true")
public class ObTenantOperationManager {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    /** Throws when the tenant is not in this metadb. */
    public ObTenantEntity getObTenant(Long tenantId) {
        return tenantDaoManager.nullSafeGetTenant(tenantId);
    }
}
