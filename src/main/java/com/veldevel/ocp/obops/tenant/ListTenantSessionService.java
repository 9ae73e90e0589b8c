/*
 * Lists the sessions of a tenant that match a query parameter, one page at a time, with paging set
 * by the Spring Data Pageable.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.obops.tenant.model.TenantSession;
import com.veldevel.ocp.obops.tenant.param.QueryTenantSessionParam;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ListTenantSessionService {

    Page<TenantSession> listTenantSession(QueryTenantSessionParam param, Pageable pageable);
}
