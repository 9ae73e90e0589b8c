/*
 * Polls the restore job's status through the backup operator of the bean named
 * loginUserBackupObOperatorFactory until the job leaves DOING, then requires SUCCESS. It then
 * finds the restored tenant by name through the system tenant operator, writes that tenant's ob
 * tenant id onto the metadb entity and saves it. When multi-cluster mode is on, it also updates
 * the id through the multi-cluster adapter.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.ocp.backup.BackupObOperatorFactory;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

/**
 * Waits for the restore job RESTORE_TENANT_JOB_ID to succeed, then records the ob tenant id of the
 * restored standby (TENANT_ID).
 */
@Slf4j
public class WaitRestoreStandbyTenantSuccessTask implements Subtask {

    private static final int PERIOD_SECONDS = 10;
    /**
     * One day: the wait polls 24 × 3600 / 10 = 8640 times, and the step's default timeout is the
     * same figure.
     */
    private static final int TIMEOUT_SECONDS = 24 * 3600;

    private final AtomicBoolean cancel = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Wait restore standby tenant success";
    }

    @Override
    public int getDefaultTimeout() {
        return TIMEOUT_SECONDS;
    }

    @Override
    public Context run(Context ctx) {
        Long jobId = ctx.getLong(ContextKey.RESTORE_TENANT_JOB_ID);
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        // Reads TENANT_ID directly, without the TENANT_IDS fallback that TenantTaskUtils.tenantId
        // gives.
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(ctx.getLong(ContextKey.TENANT_ID));
        PhysicalBackupOperator operator = ((BackupObOperatorFactory) BeanUtils.getBean(
                "loginUserBackupObOperatorFactory")).createBackupObOperator(standby.getClusterId())
                .physicalBackupOperator();
        // Holds the last status read so that it outlives the lambda. The outcome is judged on this
        // value, not on what waitUntil returns.
        AtomicReference<String> status = new AtomicReference<>();
        TenantTaskUtils.waitUntil(() -> {
            status.set(operator.getRestoreJobStatus(jobId));
            log.info("Restore job {} of tenant {} is {}", jobId, standby.getName(), status.get());
            // A null status or DOING keeps the wait going; any other status ends it.
            return status.get() != null && !"DOING".equalsIgnoreCase(status.get());
        }, TIMEOUT_SECONDS / PERIOD_SECONDS, PERIOD_SECONDS, cancel);
        // Only SUCCESS, in any case, passes. A status such as FAILED, or a DOING left after a
        // cancel or the last try, is put into the message.
        ExceptionUtils.require("SUCCESS".equalsIgnoreCase(status.get()), ErrorCodes.OB_STANDBY_TENANT_INNER_CHECK_FAILED,
                standby.getName(), "restore job " + jobId + " ended as " + status.get());
        ObTenant obTenant = TenantTaskUtils.sysTenantOperator(standby).getTenant(standby.getName());
        ExceptionUtils.require(obTenant != null, ErrorCodes.OB_STANDBY_TENANT_INNER_CHECK_FAILED, standby.getName(),
                "restored tenant not found");
        standby.setObTenantId(obTenant.getTenantId());
        tenantDaoManager.saveTenant(standby);
        if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            Beans.mcObTenantOperationAdapter().updateObTenantId(standby);
        }
        log.info("Standby tenant {} restored, ob tenant id {}", standby.getName(), obTenant.getTenantId());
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
