package com.veldevel.ocp.obops.cluster.util;

import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import org.springframework.beans.BeanUtils;

public enum TenantMapper {
    INSTANCE;

    /** A shallow copy of the tenant as a TenantInfo; the detail fields stay at their defaults. */
    public TenantInfo tenantToTenantInfo(Tenant tenant) {
        if (tenant == null) {
            return null;
        }
        TenantInfo info = new TenantInfo();
        BeanUtils.copyProperties(tenant, info);
        return info;
    }
}
