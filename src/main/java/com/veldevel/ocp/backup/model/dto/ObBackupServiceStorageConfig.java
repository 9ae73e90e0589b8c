package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.enums.LogStorageMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where a strategy's backups go: the data storage, and the log storage when logs go elsewhere.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupServiceStorageConfig {

    private ObBackupStorageBaseInfo obBackupStorageBaseInfo;
    private LogStorageMode logStorageMode;
    private ObBackupStorageBaseInfo logBackupStorageBaseInfo;
}
