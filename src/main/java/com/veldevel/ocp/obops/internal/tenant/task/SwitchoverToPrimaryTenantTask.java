/*
 * Switches a standby tenant over to primary in two steps through the OceanBase accessor for that
 * tenant. The switch is first verified and then carried out, and it is not undone on rollback. The
 * tenant id comes from the standby tenant key in the context. Metadata roles are updated
 * elsewhere.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SwitchoverToPrimaryTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Switchover standby tenant to primary";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.STANDBY_TENANT_ID);
        log.info("Begin to switchover tenant {} to primary", tenantId);
        ObAccessorFactory obAccessorFactory = Beans.obAccessorFactory();
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);

        // Verification runs first, so if it throws, the switchover is never attempted and the
        // tenant keeps its role.
        obAccessor.standby().verifySwitchoverToPrimary();
        // Rollback is prohibited and does nothing, so once this succeeds the tenant stays primary
        // even if later steps fail.
        obAccessor.standby().switchoverToPrimary();

        log.info("Success to switchover tenant {} to primary", tenantId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

}
