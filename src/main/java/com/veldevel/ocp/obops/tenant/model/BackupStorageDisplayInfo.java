package com.veldevel.ocp.obops.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The backup storage of a tenant's strategy as shown to users: types and urls only.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupStorageDisplayInfo {

    /** SAME_AS_DATA or INDEPENDENT. */
    private String logStorageMode;
    private BackupStorageInfo backupStorageBaseInfo;
    private BackupStorageInfo logBackupStorageBaseInfo;
}
