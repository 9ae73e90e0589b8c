/*
 * Switches the current primary over to standby and polls the cluster until it reports the STANDBY
 * role. The verify and switchover calls run only while the role is PRIMARY, so a re-run after the
 * switch only waits. A failed wait throws with the role read at that moment. Rollback is
 * prohibited, and cancel() stops the polling.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * Turns the current primary (PRIMARY_TENANT_ID) into a standby and waits for the cluster to report
 * the STANDBY role. A re-run finds it a standby already and only waits.
 */
@Slf4j
public class SwitchoverToStandbyTenantTask implements Subtask {

    /**
     * 30 polls, 10 s apart, give at most about 300 s of waiting for the role change.
     */
    private static final int TIMES = 30;
    private static final int PERIOD_SECONDS = 10;

    /**
     * Written by cancel() and read by waitUntil between polls.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Switchover primary tenant to standby";
    }

    @Override
    public int getDefaultTimeout() {
        // 1800 s covers the verify and switchover calls as well as the 300 s polling window.
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity primary = Beans.tenantDaoManager().nullSafeGetTenant(ctx.getLong(ContextKey.PRIMARY_TENANT_ID));
        // Any role other than PRIMARY goes straight to waiting, without a new switchover.
        if (TenantRole.PRIMARY.equals(TenantTaskUtils.obTenant(primary).getTenantRole())) {
            StandbyAccessor accessor = Beans.obAccessorFactory().createObAccessor(primary.getId()).standby();
            // The verify call runs before the switchover call, so a failure there stops the task
            // before the switchover is issued.
            accessor.verifySwitchoverToStandby();
            accessor.switchoverToStandby();
        }
        boolean done = TenantTaskUtils.waitUntil(
                () -> TenantRole.STANDBY.equals(TenantTaskUtils.obTenant(primary).getTenantRole()),
                TIMES, PERIOD_SECONDS, cancel);
        // A false result, whether the polling ran out or was cancelled, throws with the role
        // re-read from the cluster.
        if (!done) {
            throw new UnexpectedException(ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID, primary.getName(),
                    TenantTaskUtils.obTenant(primary).getTenantRole());
        }
        log.info("Tenant {} switched over to standby", primary.getName());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
        cancel.set(true);
    }

    /**
     * Returning true tells the task runtime not to roll this step back.
     */
    @Override
    public boolean prohibitRollback() {
        return true;
    }
}
