package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;

/**
 * Carries a tenant's log backup config in a task context as JSON.
 */
public final class BackupConfigContextUtils {

    private BackupConfigContextUtils() {}

    public static void putLogBackupConfig(Context context, BackupConfig backupConfig) {
        context.put(ContextKey.LOG_BACKUP_CONFIG_JSON, JsonUtils.toJsonString(backupConfig));
    }

    /**
     * The log backup config, else the backup config; null when the context has neither.
     */
    public static BackupConfig getLogBackupConfig(Context context) {
        String json = context.contains(ContextKey.LOG_BACKUP_CONFIG_JSON)
                ? context.get(ContextKey.LOG_BACKUP_CONFIG_JSON) : context.get(ContextKey.BACKUP_CONFIG_JSON);
        return json == null ? null : JsonUtils.fromJson(json, BackupConfig.class);
    }
}
