/*
 * Polls the primary's running log archive task until its checkpoint SCN reaches a target, fixed
 * once from the tenant's sync SCN when the step starts. The metadb entity yields a system tenant
 * operator, which serves both the SCN read and each poll. The cancel flag set by cancel() stops
 * the loop at its next try, which can be up to one period later.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * Waits until the log archive of PRIMARY_TENANT_ID has caught up with the tenant's sync SCN as
 * read when the step starts, so that a standby reading the archive gets all of its log.
 */
@Slf4j
public class WaitLogBackupFinishedTask implements Subtask {

    private static final int TIMES = 180;
    private static final int PERIOD_SECONDS = 10;

    private final AtomicBoolean cancel = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Wait log backup finished";
    }

    @Override
    public int getDefaultTimeout() {
        // 180 checks 10 apart plus a 60 margin: 180 × 10 + 60 = 1860.
        return TIMES * PERIOD_SECONDS + 60;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(ctx.getLong(ContextKey.PRIMARY_TENANT_ID));
        TenantOperator operator = TenantTaskUtils.sysTenantOperator(tenant);
        // The target is read once before waiting, so log written after this point does not extend
        // the wait.
        Long targetScn = operator.getSyncScnWithTimestamp(tenant.getObTenantId()).getScn();
        // If no archive is running when the step starts, the step fails at once instead of waiting
        // out all 180 tries.
        ExceptionUtils.require(operator.getDoingLogBackupTask(tenant.getObTenantId()).isPresent(),
                ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_NOT_ON, tenant.getName());
        boolean done = TenantTaskUtils.waitUntil(() -> {
            Optional<ObLogBackupTask> task = operator.getDoingLogBackupTask(tenant.getObTenantId());
            Long checkpoint = task.map(ObLogBackupTask::getCheckpointScn).orElse(null);
            log.info("Log archive of tenant {} at {}, waiting for {}", tenant.getName(), checkpoint, targetScn);
            // A task that disappears mid-wait gives a null checkpoint, which counts as not yet.
            // With a target of 1000, a checkpoint of 998 keeps waiting and 1000 ends the wait.
            return checkpoint != null && checkpoint >= targetScn;
        }, TIMES, PERIOD_SECONDS, cancel);
        ExceptionUtils.unExpected(done, ErrorCodes.OB_STANDBY_TENANT_INNER_CHECK_FAILED, tenant.getName(),
                "log archive did not reach scn " + targetScn);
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
