package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.backup.core.enums.BackupStorageType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Log backup (archive) of a tenant as shown to users; the url carries no access parameters.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogBackupInfo {

    private BackupStorageType backupStorageType;
    private String logBackupUrl;
    private Boolean runningLogBackup;

    public static LogBackupInfo fromBackupConfig(BackupConfig config) {
        return LogBackupInfo.builder().backupStorageType(config.getBackupStorageType())
                .logBackupUrl(config.getSanitizedLogBackupUrl()).build();
    }
}
