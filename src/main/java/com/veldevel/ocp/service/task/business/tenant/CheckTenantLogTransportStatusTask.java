/*
 * Polls the sys tenant operator for the tenant's per-stream log restore status through
 * TenantTaskUtils.waitUntil, up to TIMES tries PERIOD_SECONDS apart. The boolean waitUntil returns
 * goes to ExceptionUtils.require, which raises OB_STANDBY_TENANT_RESTORE_STATUS_ABNORMAL when it
 * is false. cancel sets the flag handed to waitUntil.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import com.veldevel.ocp.obsdk.operator.TenantOperator;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * Waits until every log stream of the standby (TENANT_ID) reports a normal log sync.
 */
@Slf4j
public class CheckTenantLogTransportStatusTask implements Subtask {

    private static final int TIMES = 60;
    private static final int PERIOD_SECONDS = 10;

    /**
     * The same AtomicBoolean instance is passed to waitUntil on every run, and cancel() sets it.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Check tenant log transport status";
    }

    @Override
    public int getDefaultTimeout() {
        // 60 × 10 + 60 = 660 seconds: the full polling window plus one extra minute for the status
        // calls.
        return TIMES * PERIOD_SECONDS + 60;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity tenant = TenantTaskUtils.tenant(ctx);
        TenantOperator operator = TenantTaskUtils.sysTenantOperator(tenant);
        boolean normal = TenantTaskUtils.waitUntil(() -> {
            List<ObLsLogRestoreStatus> statuses = operator.getLogRestoreStatus(tenant.getObTenantId());
            // An empty list counts as not normal. Without the isEmpty check, allMatch would return
            // true on no streams and pass before any status exists.
            boolean ok = !statuses.isEmpty() && statuses.stream().allMatch(s -> s.getSyncStatus().isNormal());
            if (!ok) {
                // Logs each failed try with the raw statuses, so the log shows which streams lag.
                log.info("Log sync of tenant {} not normal yet: {}", tenant.getName(), statuses);
            }
            return ok;
        }, TIMES, PERIOD_SECONDS, cancel);
        ExceptionUtils.require(normal, ErrorCodes.OB_STANDBY_TENANT_RESTORE_STATUS_ABNORMAL, tenant.getName());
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
