package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.enums.BackupDimension;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a backup operation is about: a whole cluster, or one tenant (metadb ids).
 */
@Data
@NoArgsConstructor
public class ObBackupObject {

    private Long clusterId;
    private Long tenantId;
    private BackupDimension backupDimension;

    public ObBackupObject(Long clusterId, Long tenantId) {
        this.clusterId = clusterId;
        this.tenantId = tenantId;
        this.backupDimension = tenantId == null ? BackupDimension.CLUSTER : BackupDimension.TENANT;
    }
}
