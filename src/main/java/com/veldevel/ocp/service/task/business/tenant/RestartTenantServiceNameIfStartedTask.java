/*
 * For the standby and then the primary, reads the service name the cluster reports and restarts it
 * only when it is started. A missing or stopped name is left as it is. Rollback and cancel do
 * nothing.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantServiceName;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

/**
 * After a switchover the roles of PRIMARY_TENANT_ID and STANDBY_TENANT_ID changed: a started
 * service name of either is stopped and started again so that connections follow the new roles.
 */
@Slf4j
public class RestartTenantServiceNameIfStartedTask implements Subtask {

    @Override
    public String getName() {
        return "Restart tenant service name if started";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        // The standby key is handled first, so a failure on the primary leaves the standby's name
        // already restarted.
        for (ContextKey key : Arrays.asList(ContextKey.STANDBY_TENANT_ID, ContextKey.PRIMARY_TENANT_ID)) {
            ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(ctx.getLong(key));
            TenantOperator operator = TenantTaskUtils.userTenantOperator(tenant);
            TenantServiceName name = ServiceNames.of(operator, tenant.getObTenantId());
            // isStarted is false both for a null name (none, or unreadable) and for any status
            // other than STARTED.
            if (ServiceNames.isStarted(name)) {
                // The stop comes before the start. If the start then fails, the name remains
                // stopped.
                operator.stopServiceName(tenant.getName(), name.getServiceName());
                operator.startServiceName(tenant.getName(), name.getServiceName());
                log.info("Restarted service name {} of tenant {}", name.getServiceName(), tenant.getName());
            }
        }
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
