/*
 * A strategy as BackupStrategyService returns it: the row id, the object it was stored for, its
 * mode and its parsed storage config.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.model.ObBackupObject;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A backup strategy of a cluster or tenant: its mode and storage.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpBackupStrategy {

    private Long id;
    private ObBackupObject obBackupObject;
    private BackupMode backupMode;
    private ObBackupServiceStorageConfig obBackupServiceStorageConfig;

    /**
     * Kept out of JSON so that the derived flag is not serialized as a property.
     */
    @JsonIgnore
    public boolean isPhysical() {
        return backupMode == BackupMode.PHYSICAL_BACKUP;
    }
}
