/*
 * Stops and deletes whatever service name the cluster reports for the tenant, then clears the name
 * and its status in the metadb. ServiceNames.stopAndDelete does nothing in the cluster when no
 * name exists, so a re-run only repeats the metadb write. Rollback does nothing.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Stops and deletes the service name of the tenant (branch element of TENANT_IDS, else TENANT_ID)
 * and clears it in the metadb.
 */
@Slf4j
public class DeleteTenantServiceNameTask implements Subtask {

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
        ObTenantEntity tenant = TenantTaskUtils.tenant(ctx);
        ServiceNames.stopAndDelete(TenantTaskUtils.userTenantOperator(tenant), tenant.getName(), tenant.getObTenantId());
        Beans.tenantDaoManager().updateServiceName(tenant.getId(), null, null);
        // The entity was read before the metadb update, so the log still shows the name that was
        // just cleared.
        log.info("Service name {} of tenant {} deleted", tenant.getServiceName(), tenant.getName());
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
