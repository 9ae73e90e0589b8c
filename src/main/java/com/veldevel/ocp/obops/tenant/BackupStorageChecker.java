package com.veldevel.ocp.obops.tenant;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageConfigResult;

/**
 * Checks from the observer hosts that a backup storage can be reached and holds a complete backup.
 */
public interface BackupStorageChecker {

    String LOCAL_FILE_CHECKER = "localFileBackupStorageChecker";
    String OBJECT_STORAGE_CHECKER = "objectBackupStorageChecker";

    void checkStorageVisitable(Long clusterId, BackupConfig backupConfig, TestBackupStorageConfigResult result);

    void checkBackupCompletable(Long tenantId, BackupConfig backupConfig, TestBackupStorageConfigResult result,
            Long clusterId);

    /** The checker bean for a storage type: local files (NFS) or object storage (OSS, COS, S3). */
    static BackupStorageChecker getChecker(BackupStorageType type) {
        String name = type == BackupStorageType.BACKUP_STORAGE_FILE ? LOCAL_FILE_CHECKER : OBJECT_STORAGE_CHECKER;
        return (BackupStorageChecker) BeanUtils.getBean(name);
    }
}
