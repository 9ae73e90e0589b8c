package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.obops.parameter.model.tenant.TenantParameter;
import com.veldevel.ocp.obops.parameter.model.tenant.TenantParameterInfo;
import java.util.List;

public interface TenantParameterService {

    /** The tenant's parameters and system variables with their current values. */
    List<TenantParameter> listTenantParameter(Long tenantId);

    /** What is known of a tenant parameter or variable of that name in that ob version. */
    TenantParameterInfo getTenantParameterInfo(String name, String obVersion);
}
