package com.veldevel.ocp.backup.model;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How backup files are reached: the storage and its keys, and the hosts that can read it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemoteBackupStorageConnectInfo {

    private BackupMode backupMode;
    private ObBackupStorageBaseInfo storageBaseInfo;
    private List<Long> hostIds;
    private String obVersion;

    public static RemoteBackupStorageConnectInfo physical(ObBackupStorageBaseInfo storageBaseInfo, List<Long> hostIds,
            String obVersion) {
        return new RemoteBackupStorageConnectInfo(BackupMode.PHYSICAL_BACKUP, storageBaseInfo, hostIds, obVersion);
    }
}
