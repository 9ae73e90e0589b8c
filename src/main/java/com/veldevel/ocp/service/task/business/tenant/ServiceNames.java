package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantServiceName;

import java.util.Collections;

/**
 * The service name of a tenant in its cluster (read and changed through the cluster's sys tenant).
 */
public final class ServiceNames {

    static final String STARTED = "STARTED";

    private ServiceNames() {
    }

    /** The tenant's service name in its cluster, null when it has none or it can't be read. */
    public static TenantServiceName of(TenantOperator operator, Long obTenantId) {
        ObTenant obTenant = operator.getTenant(obTenantId);
        operator.appendServiceName(Collections.singletonList(obTenant));
        TenantServiceName name = obTenant.getServiceName();
        return name == null || name == TenantServiceName.CANNOT_QUERY_SERVICE_NAME ? null : name;
    }

    static boolean isStarted(TenantServiceName name) {
        return name != null && STARTED.equalsIgnoreCase(name.getServiceStatus());
    }

    /** Stops the tenant's service name if it is started; returns the name, null when it has none. */
    public static String stop(TenantOperator operator, String tenantName, Long obTenantId) {
        TenantServiceName name = of(operator, obTenantId);
        if (isStarted(name)) {
            operator.stopServiceName(tenantName, name.getServiceName());
        }
        return name == null ? null : name.getServiceName();
    }

    /** Stops and deletes the tenant's service name, if it has one. */
    public static void stopAndDelete(TenantOperator operator, String tenantName, Long obTenantId) {
        String serviceName = stop(operator, tenantName, obTenantId);
        if (serviceName != null) {
            operator.deleteServiceName(tenantName, serviceName);
        }
    }
}
