/*
 * Sets the primary's protection mode and polls until the cluster reports it. The set call is
 * skipped when the mode already matches, so a re-run only waits. An UNKNOWN target is rejected
 * before any cluster call. The cancel flag set by cancel() is passed to the polling so it can stop
 * early.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * Sets the protection mode of PRIMARY_TENANT_ID to TARGET_PROTECTION_MODE and waits until the
 * cluster reports it.
 */
@Slf4j
public class ModifyTenantProtectionModeTask implements Subtask {

    /**
     * 60 polls, 10 s apart, give at most about 600 s of waiting.
     */
    private static final int TIMES = 60;
    private static final int PERIOD_SECONDS = 10;

    /**
     * Written by cancel() and read by waitUntil during polling; AtomicBoolean makes the write
     * visible across threads.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Modify tenant protection mode";
    }

    @Override
    public int getDefaultTimeout() {
        // 60 × 10 + 60 = 660 s: the polling window plus 60 s for the set call and the status
        // reads.
        return TIMES * PERIOD_SECONDS + 60;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity primary = Beans.tenantDaoManager().nullSafeGetTenant(ctx.getLong(ContextKey.PRIMARY_TENANT_ID));
        TenantProtectionMode target = TenantProtectionMode.fromValue(ctx.get(ContextKey.TARGET_PROTECTION_MODE));
        ExceptionUtils.illegalArgs(target != TenantProtectionMode.UNKNOWN, ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "protectionMode");
        // Each comparison reads the mode fresh from the cluster through TenantTaskUtils.obTenant.
        if (target != TenantTaskUtils.obTenant(primary).getProtectionMode()) {
            Beans.obAccessorFactory().createStandbyAccessor(primary.getId()).setProtectionMode(target);
        }
        boolean done = TenantTaskUtils.waitUntil(
                () -> target == TenantTaskUtils.obTenant(primary).getProtectionMode(), TIMES, PERIOD_SECONDS, cancel);
        // When waitUntil returns false, the task fails with an inner-check error that names the
        // tenant and the target mode.
        ExceptionUtils.unExpected(done, ErrorCodes.OB_STANDBY_TENANT_INNER_CHECK_FAILED, primary.getName(),
                "protection mode not " + target.getValue());
        log.info("Protection mode of tenant {} is {}", primary.getName(), target.getValue());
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
}
