/*
 * Sets a tenant's log archive destination from the log backup config in the context, or accepts
 * one already set if it points to the same place. run formats the storage URL and reads the
 * current destination. If one exists, it checks that the paths match; otherwise it writes the new
 * destination and records a flag in the context. In both cases it then saves the log backup
 * storage info. rollback resets the destination only when that flag shows this run wrote it, so a
 * destination that existed beforehand is left in place.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.ocp.backup.BackupAccessorFactory;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.internal.util.LogMaskUtils;
import com.veldevel.ocp.obops.internal.tenant.component.TenantBackupHelper;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.util.BackupUtils;
import com.veldevel.ocp.service.task.util.BackupConfigContextUtils;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetLogBackupDestTask implements Subtask {

    /**
     * Context key that marks that run wrote the destination; rollback checks only whether the key
     * is present, not its value.
     */
    private static final String SET_LOG_BACKUP_DEST_FLAG = "SET_LOG_BACKUP_FLAG";

    @Override
    public String getName() {
        return "Set log backup destination";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        BackupConfig backupConfig = BackupConfigContextUtils.getLogBackupConfig(ctx);
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.START_LOG_BACKUP_TENANT_ID);
        // The right side of the pair is the log backup URL; the left side is not used here.
        Pair<String, String> backupStorage = BackupUtils.formatBackupStorage(backupConfig, true);
        String logBackupUrl = backupStorage.getRight();
        String maskBackupUrl = LogMaskUtils.mask(logBackupUrl);
        log.info("Begin to set log backup dest {} to tenant {}", maskBackupUrl, tenantId);
        BackupAccessorFactory accessorFactory = BeanUtils.getBean(BackupAccessorFactory.class);
        BackupAccessor backupAccessor = accessorFactory.createBackupObAccessor(tenantId).backup();
        Optional<String> logArchiveDest = backupAccessor.getLogArchiveDest();
        // An existing destination is not overwritten, which makes a retried run succeed as long as
        // the paths agree.
        if (logArchiveDest.isPresent()) {
            checkLogBackupDestEquals(tenantId, logArchiveDest.get(), maskBackupUrl);
            log.warn("Log backup dest {} is already been set to tenant {}", maskBackupUrl, tenantId);
        } else {
            backupAccessor.setLogArchiveDest(logBackupUrl);
            // The flag is stored only in this branch, so rollback never touches a destination this
            // run did not set.
            ctx.put(SET_LOG_BACKUP_DEST_FLAG, Boolean.TRUE.toString());
            log.info("Success to set log backup dest {} to tenant {}", maskBackupUrl, tenantId);
        }
        // Runs in both branches, so the storage info is saved even when the destination was
        // already present.
        BeanUtils.getBean(TenantBackupHelper.class).saveLogBackupStorageInfo(tenantId, backupConfig);
        return ctx;
    }

    /**
     * Compares only the part before the first "?", so "p/q?a=1" and "p/q?b=2" both reduce to "p/q"
     * and pass. Differing paths fail with OB_STANDBY_TENANT_LOG_BACKUP_DEST_INCONSISTENT.
     */
    private void checkLogBackupDestEquals(Long tenantId, String currentDest, String newDest) {
        String currentWithoutParam = StringUtils.substringBefore(currentDest, "?");
        String newWithoutParam = StringUtils.substringBefore(newDest, "?");
        ExceptionUtils.require(currentWithoutParam.equals(newWithoutParam),
                ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_DEST_INCONSISTENT,
                tenantId, newDest, currentDest);
    }

    @Override
    public Context rollback(Context ctx) {
        if (ctx.get(SET_LOG_BACKUP_DEST_FLAG) != null) {
            Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.START_LOG_BACKUP_TENANT_ID);
            log.warn("Rollback to remove tenant {}'s log backup dest", tenantId);
            BackupAccessorFactory accessorFactory = BeanUtils.getBean(BackupAccessorFactory.class);
            BackupAccessor backupAccessor = accessorFactory.createBackupObAccessor(tenantId).backup();
            // Replaces the destination written in run with an empty string.
            backupAccessor.setLogArchiveDest("");
            log.warn("Success to remove tenant {}'s log backup dest", tenantId);
        }
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
