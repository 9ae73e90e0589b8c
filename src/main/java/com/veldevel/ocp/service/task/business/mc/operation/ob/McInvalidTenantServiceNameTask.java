/*
 * Disables a tenant's service name in the records first, keeping the name with status DISABLED,
 * and then tries to stop it on the tenant's cluster.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.business.tenant.ServiceNames;

import lombok.extern.slf4j.Slf4j;

/**
 * Multi-cluster form of InvalidTenantServiceNameTask: the tenant of the branch element of
 * INVALID_SERVICE_NAME_MC_TENANT_KEYS gets its service name DISABLED and, where its cluster can be
 * reached, stopped.
 */
@Slf4j
public class McInvalidTenantServiceNameTask implements Subtask {

    @Override
    public String getName() {
        return "Invalid tenant service name";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        McTenantServiceNames target = new McTenantServiceNames(ctx, ContextKey.INVALID_SERVICE_NAME_MC_TENANT_KEYS);
        // Records are written before the cluster is touched, so the DISABLED status stands even
        // when the cluster can't be reached.
        target.update(target.tenant.getServiceName(), ServiceNameStatus.DISABLED);
        try {
            ServiceNames.stop(target.tenantOperator(), target.tenant.getTenantName(), target.tenant.getObTenantId());
        } catch (Exception e) {
            log.warn("Failed to stop service name of tenant {}: {}", target.tenant.getTenantName(), e.getMessage());
        }
        log.info("Service name {} of tenant {} disabled", target.tenant.getServiceName(), target.tenant.getTenantName());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
