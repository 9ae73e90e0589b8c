package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupNowParam {

    private ObBackupObject obBackupObject;
    private BackupMode backupMode;
    private DataBackupMode dataBackupMode;
    private ObBackupServiceStorageConfig obBackupServiceStorageConfig;
    /** The backup always runs as a task and the response carries its id; callers ask for async. */
    private boolean async;
    /** start the tenant's log backup too when it is not running */
    private boolean keepLogRunning;
}
