/*
 * Checks whether a service name may be assigned to a tenant. The cluster's version must support
 * service names, and the name must not be held by any tenant that the conflict or name lookups
 * return. Each lookup goes one of two ways, picked by the multi-cluster flag in
 * OcpClusterProperty: through the multi-cluster tenant adapter or leader manager, or through the
 * local TenantDaoManager. The check methods report a failure by calling ExceptionUtils.require,
 * and both use the same already-exists error code.
 */
package com.veldevel.ocp.obops.internal.tenant.helper;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.McObTenantOperationAdapter;
import com.veldevel.ocp.obops.helper.ServiceNameChecker;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.util.TenantValidateUtils;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class ServiceNameCheckerImpl implements ServiceNameChecker {

    @Resource
    private TenantDaoManager tenantDaoManager;

    @Resource
    private McObTenantOperationAdapter mcObTenantOperationAdapter;

    @Resource
    private OcpClusterProperty ocpClusterProperty;

    @Override
    public void checkObVersionForServiceName(ObClusterEntity cluster) {
        TenantValidateUtils.validateSupportServiceName(cluster.getObVersion());
    }

    @Override
    public void checkServiceNameNoConflict(ObTenantEntity tenant, String serviceName) {
        // A conflict fails the require call, and the service name is passed as the message
        // argument.
        ExceptionUtils.require(!this.isServiceNameConflict(tenant, serviceName),
                ErrorCodes.OB_STANDBY_TENANT_SERVICE_NAME_ALREADY_EXISTS, serviceName);
    }

    @Override
    public boolean isServiceNameConflict(ObTenantEntity tenant, String newServiceName) {
        // Multi-cluster mode passes the owning cluster's name along with the tenant id, while the
        // local DAO lookup takes only the id. Any non-empty result counts as a conflict.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return CollectionUtils.isNotEmpty(
                    mcObTenantOperationAdapter.listServiceNameConflictTenants(tenant.getObCluster().getName(),
                            tenant.getId(), newServiceName));
        }
        return CollectionUtils.isNotEmpty(
                tenantDaoManager.listServiceNameConflictTenants(tenant.getId(), newServiceName));

    }

    @Override
    public void checkValidServiceNameNotExists(String serviceName) {
        boolean serviceNameExists;
        // This check has no tenant to exclude and asks the leader manager directly. It keeps only
        // matches whose service name is reported valid, so records with an invalid name never
        // block the new name.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            McObTenantOperationManager mcObTenantOperationManager =
                    OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
            List<McObTenant> mcObTenants = mcObTenantOperationManager.listMcObTenantByServiceName(serviceName).stream()
                    .filter(McObTenant::hasValidServiceName).collect(Collectors.toList());
            serviceNameExists = CollectionUtils.isNotEmpty(mcObTenants);
        } else {
            List<ObTenantEntity> tenants = tenantDaoManager.listByServiceName(serviceName).stream()
                    .filter(ObTenantEntity::hasValidServiceName).collect(Collectors.toList());
            serviceNameExists = CollectionUtils.isNotEmpty(tenants);
        }
        // The same error code as checkServiceNameNoConflict is used, so callers see one failure
        // type from both checks.
        ExceptionUtils.require(!serviceNameExists, ErrorCodes.OB_STANDBY_TENANT_SERVICE_NAME_ALREADY_EXISTS,
                serviceName);
    }
}
