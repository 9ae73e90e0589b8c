/*
 * Read-side tenant contract: listings of all tenants in plain and WithAuth forms and of a
 * primary's standbys; one tenant as full info, summary or model; and connection string and url
 * templates per obproxy.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.obops.tenant.model.ObproxyAndConnectionString;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import java.util.List;

public interface TenantService {

    List<Tenant> listAllTenant();

    List<Tenant> listAllTenantWithAuth();

    List<Tenant> listStandbyTenant(Long primaryTenantId);

    TenantInfo getTenantInfo(Long tenantId);

    TenantInfo getTenantSummary(Long tenantId);

    Tenant getTenant(Long tenantId);

    List<ObproxyAndConnectionString> getConnectionStringTemplates(Long tenantId);

    List<ObproxyAndConnectionString> getConnectionUrlTemplates(Long tenantId);
}
