/*
 * Declares collecting tenants below a root entity and attaching primary/standby details to tenant
 * models, optionally with full versions.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import java.util.List;

public interface TenantOperatorHelper {

    List<ObTenantEntity> findSubtreeTenants(ObTenantEntity root);

    void attachPrimaryStandbyTenantInfo(List<? extends Tenant> tenants, boolean withObFullVersion);
}
