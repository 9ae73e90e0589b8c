package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * After a failover, a tenant (branch element of INVALID_SERVICE_NAME_TENANT_IDS) whose service
 * name would clash with the new primary's side gets it DISABLED in the metadb and stopped in its
 * cluster. The cluster may be the failed side, so a failure to stop is only logged.
 */
@Slf4j
public class InvalidTenantServiceNameTask implements Subtask {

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
        Long tenantId = ContextUtils.getLongValue(ctx, ContextKey.INVALID_SERVICE_NAME_TENANT_IDS,
                ContextKey.INVALID_SERVICE_NAME_TENANT_IDS);
        ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
        Beans.tenantDaoManager().updateServiceName(tenantId, tenant.getServiceName(), ServiceNameStatus.DISABLED);
        try {
            ServiceNames.stop(TenantTaskUtils.userTenantOperator(tenant), tenant.getName(), tenant.getObTenantId());
        } catch (Exception e) {
            log.warn("Failed to stop service name {} of tenant {}: {}", tenant.getServiceName(), tenant.getName(),
                    e.getMessage());
        }
        log.info("Service name {} of tenant {} disabled", tenant.getServiceName(), tenant.getName());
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
