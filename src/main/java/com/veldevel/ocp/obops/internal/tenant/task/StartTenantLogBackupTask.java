/*
 * Turns on log backup for a tenant and then polls until the cluster reports a log backup task in
 * progress. run reads the tenant id from the context, starts the backup through a backup accessor,
 * and then blocks in waitForLogBackupStarted. A start that is accepted but never shows up as in
 * progress still fails the task. Rollback and cancel do nothing.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.backup.BackupAccessorFactory;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StartTenantLogBackupTask implements Subtask {

    @Override
    public String getName() {
        return "Start log backup";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.START_LOG_BACKUP_TENANT_ID);
        log.info("Begin to start log backup for tenant {}", tenantId);
        BackupAccessorFactory accessorFactory = BeanUtils.getBean(BackupAccessorFactory.class);
        // A backup accessor is created for this tenant id, and its backup view issues the start
        // request.
        BackupAccessor backupAccessor = accessorFactory.createBackupObAccessor(tenantId).backup();
        backupAccessor.startLogBackup();

        // The start call alone is not taken as success. The task only finishes once the
        // in-progress task is visible.
        waitForLogBackupStarted(tenantId);

        log.info("Success to start log backup for tenant {}", tenantId);
        return ctx;
    }

    /**
     * Looks up the metadata tenant, failing if it is missing, to get its cluster id and its tenant
     * id inside OceanBase. The lookup happens once, outside the polling loop.
     */
    private void waitForLogBackupStarted(Long tenantId) {
        ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
        TenantOperator tenantOperator = Beans.userObOperatorFactory().createTenantOperator(tenant.getClusterId());
        // Each poll asks for the tenant's in-progress log backup task, and a present task counts
        // as done. The limits passed as 10 and 50 bound how long the polling goes on.
        Retry.executeUntilWithLimit(() -> {
            Optional<ObLogBackupTask> task = tenantOperator.getDoingLogBackupTask(tenant.getObTenantId());
            return task.isPresent();
        }, pass -> pass, 10, 50);
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }

}
