package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The service name of a tenant. CANNOT_QUERY_SERVICE_NAME marks a tenant whose service name could
 * not be read (compare by identity).
 */
@Getter
@ToString
@AllArgsConstructor
public class TenantServiceName {

    public static final TenantServiceName CANNOT_QUERY_SERVICE_NAME = new TenantServiceName(null, null);

    private final String serviceName;

    /** STARTED or STOPPED */
    private final String serviceStatus;
}
