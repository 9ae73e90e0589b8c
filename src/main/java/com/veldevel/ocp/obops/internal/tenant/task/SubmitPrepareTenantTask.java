/*
 * Hands a tenant id and a time zone from the context to the tenant operation service's
 * prepareTenant, wrapped in a PrepareTenantParam. The time zone is passed on without a null check.
 * Rollback is prohibited and only logs.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.internal.tenant.PrepareTenantParam;
import com.veldevel.ocp.obops.internal.tenant.TenantOperationServiceImpl;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SubmitPrepareTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Submit prepare tenant task";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context c) {
        Long tenantId = c.getLong(ContextKey.TENANT_ID);
        String timeZone = c.get(ContextKey.TIME_ZONE);
        // The concrete implementation class is looked up, not an interface, because prepareTenant
        // is called on it.
        TenantOperationServiceImpl tenantOperationService =
                BeanUtils.getBean(TenantOperationServiceImpl.class);
        // Only the time zone is set on the parameter, and the builder leaves every other field at
        // its default.
        PrepareTenantParam param = PrepareTenantParam.builder().timeZone(timeZone).build();
        tenantOperationService.prepareTenant(tenantId, param);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("do nothing when rollback");
        return c;
    }

    @Override
    public void cancel() {

    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

}
