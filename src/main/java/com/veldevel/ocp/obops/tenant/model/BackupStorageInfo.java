/*
 * Lombok data holder pairing a backup storage type with its url and object-storage secret; it has
 * no logic.
 */
package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.backup.core.enums.BackupStorageType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupStorageInfo {

    private BackupStorageType backupStorageType;
    private String storageUrl;
    private ObjectStorageSecretModel objectStorageSecretModel;
}
