/*
 * Makes the tenant's service name in its cluster equal to SERVICE_NAME and started, then records
 * it as VALID in the metadb. In multi-cluster mode it also records it through the leader's tenant
 * operation manager. Run compares the wanted name with what ServiceNames.of reports: it replaces a
 * different name, creates a missing one and starts any name that is not started. The CREATED_FLAG
 * context entry links run to rollback, so rollback removes only a name this run created. A re-run
 * that finds the name present and started only rewrites the metadb record.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantServiceName;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Creates and starts the service name SERVICE_NAME of the tenant (TENANT_ID) and records it as
 * VALID. Rollback stops and deletes a name this run created.
 */
@Slf4j
public class CreateTenantServiceNameTask implements Subtask {

    /**
     * Context key under which run stores the name it created. Rollback acts only when this entry
     * is set and clears it afterwards, so a second rollback does nothing.
     */
    private static final String CREATED_FLAG = "CREATED_SERVICE_NAME";

    @Override
    public String getName() {
        return "Create tenant service name";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity tenant = TenantTaskUtils.tenant(ctx);
        String serviceName = ctx.get(ContextKey.SERVICE_NAME);
        TenantOperator operator = TenantTaskUtils.userTenantOperator(tenant);
        TenantServiceName current = ServiceNames.of(operator, tenant.getObTenantId());
        // Example: the cluster reports "a" and "b" is wanted, so "a" is stopped and deleted, then
        // "b" is created and flagged. If the cluster already reports "b", creation and the flag
        // are skipped.
        if (current == null || !serviceName.equals(current.getServiceName())) {
            if (current != null) {
                // a tenant has one service name: the former one gives way
                ServiceNames.stopAndDelete(operator, tenant.getName(), tenant.getObTenantId());
            }
            operator.createServiceName(tenant.getName(), serviceName);
            ctx.put(CREATED_FLAG, serviceName);
            // Nulling current makes isStarted false, so a name created just now is always started
            // on the next step.
            current = null;
        }
        if (!ServiceNames.isStarted(current)) {
            operator.startServiceName(tenant.getName(), serviceName);
        }
        Beans.tenantDaoManager().updateServiceName(tenant.getId(), serviceName, ServiceNameStatus.VALID);
        // The multi-cluster write runs only after the local metadb update has succeeded.
        if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager().updateServiceName(
                    Beans.ocpClusterManager().getCurrentOcpClusterId(), tenant.getId(), serviceName,
                    ServiceNameStatus.VALID);
        }
        log.info("Service name {} of tenant {} is started", serviceName, tenant.getName());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Null when run created nothing, for example when it found the name already in place. In
        // that case rollback leaves both the cluster and the metadb alone.
        String serviceName = ctx.get(CREATED_FLAG);
        if (serviceName != null) {
            ObTenantEntity tenant = TenantTaskUtils.tenant(ctx);
            ServiceNames.stopAndDelete(TenantTaskUtils.userTenantOperator(tenant), tenant.getName(),
                    tenant.getObTenantId());
            // Clears the name and its status in the metadb, which undoes the VALID write made by
            // run.
            Beans.tenantDaoManager().updateServiceName(tenant.getId(), null, null);
            ctx.put(CREATED_FLAG, null);
        }
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
