/*
 * Carries backup storage settings in a request. It can be built from a BackupConfig by taking each
 * of that config's eight fields.
 */
package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.obops.tenant.model.BackupAdvancedConfigModel;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.ObjectStorageSecretModel;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Backup storage given in a request; same JSON shape as {@link BackupConfig}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupConfigParam {

    /**
     * These are primitive booleans, so they default to false when JSON omits them or the builder
     * does not set them.
     */
    private boolean useCustomStorage;
    private boolean fromBackupStrategy;
    private String storageUrl;
    private String dataBackupUrl;
    private String logBackupUrl;
    private BackupStorageType backupStorageType;
    private ObjectStorageSecretModel ossSecretModel;
    private List<BackupAdvancedConfigModel> advancedConfigList;

    /**
     * A null config gives null. Otherwise the two flags and the urls, storage type, secret model
     * and advanced config list are taken as the config's getters return them.
     */
    public static BackupConfigParam fromBackupConfig(BackupConfig config) {
        if (config == null) {
            return null;
        }
        return BackupConfigParam.builder().useCustomStorage(config.isUseCustomStorage())
                .fromBackupStrategy(config.isFromBackupStrategy()).storageUrl(config.getStorageUrl())
                .dataBackupUrl(config.getDataBackupUrl()).logBackupUrl(config.getLogBackupUrl())
                .backupStorageType(config.getBackupStorageType()).ossSecretModel(config.getOssSecretModel())
                .advancedConfigList(config.getAdvancedConfigList()).build();
    }
}
