/*
 * Polls the cluster's arbitration service status for the tenant until it equals the target from
 * the context, then writes that target into the metadb. The target is parsed once. Each poll reads
 * the tenant afresh through the system tenant operator, and cancel() ends the polling at the next
 * try.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * Waits until the cluster reports TENANT_TARGET_ARBITRATION_STATUS for the tenant (TENANT_ID) and
 * records it in the metadb.
 */
@Slf4j
public class WaitTenantChangeArbitrationTask implements Subtask {

    private static final int TIMES = 90;
    private static final int PERIOD_SECONDS = 10;

    private final AtomicBoolean cancel = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Wait tenant change arbitration";
    }

    @Override
    public int getDefaultTimeout() {
        // 90 × 10 + 60 = 960.
        return TIMES * PERIOD_SECONDS + 60;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity tenant = TenantTaskUtils.tenant(ctx);
        // If the key is absent, valueOf throws NullPointerException; an unknown name throws
        // IllegalArgumentException. Both happen before any poll.
        TenantArbitrationStatus target = TenantArbitrationStatus.valueOf(
                ctx.get(ContextKey.TENANT_TARGET_ARBITRATION_STATUS));
        boolean done = TenantTaskUtils.waitUntil(
                () -> target.equals(TenantTaskUtils.obTenant(tenant).getArbitrationServiceStatus()),
                TIMES, PERIOD_SECONDS, cancel);
        ExceptionUtils.unExpected(done, ErrorCodes.OB_STANDBY_TENANT_INNER_CHECK_FAILED, tenant.getName(),
                "arbitration service not " + target);
        // The metadb gets the target value, not a fresh read, and only after the wait's result has
        // been checked.
        Beans.tenantDaoManager().updateArbitrationStatus(tenant.getId(), target);
        log.info("Arbitration service of tenant {} is {}", tenant.getName(), target);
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
