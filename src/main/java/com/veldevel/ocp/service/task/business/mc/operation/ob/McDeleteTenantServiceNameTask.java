/*
 * Removes the service name of a tenant named by a JSON McTenantKey. The name is first stopped and
 * deleted in the tenant's cluster, then cleared, with name and status set to null, in the mc
 * record and, for a tenant of this platform cluster, in the metadb.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.business.tenant.ServiceNames;

import lombok.extern.slf4j.Slf4j;

/**
 * Multi-cluster form of DeleteTenantServiceNameTask: the tenant of the branch element of
 * MC_TENANT_KEY_IDS loses its service name in its cluster and in the records.
 */
@Slf4j
public class McDeleteTenantServiceNameTask implements Subtask {

    @Override
    public String getName() {
        return "Delete tenant service name";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        McTenantServiceNames target = new McTenantServiceNames(ctx, ContextKey.MC_TENANT_KEY_IDS);
        // The cluster is changed first, so if this throws, the records still hold the name and the
        // step can be run again.
        ServiceNames.stopAndDelete(target.tenantOperator(), target.tenant.getTenantName(), target.tenant.getObTenantId());
        target.update(null, null);
        log.info("Service name of tenant {} deleted", target.tenant.getTenantName());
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
