package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

/**
 * The service name of a tenant, and the tenant that holds the same name when it is not valid.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantServiceNameInfo {

    private String serviceName;
    private ServiceNameStatus serviceNameStatus;
    private BasicTenant conflictTenant;

    public boolean isServiceNameValid() {
        return StringUtils.isNotEmpty(serviceName) && ServiceNameStatus.VALID.equals(serviceNameStatus);
    }
}
