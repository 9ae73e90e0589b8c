package com.veldevel.ocp.obops.tenant.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.obops.tenant.param.BackupConfigParam;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

/**
 * Where the backups of a tenant are: a storage root (from a backup strategy) or explicit data and
 * log backup urls given by the user. Object storage urls may carry parameters after "?"; the
 * sanitized forms drop them, the "complete" forms also carry the storage scheme.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupConfig {

    /** The urls were given by the user instead of being taken from the tenant's backup strategy. */
    private boolean useCustomStorage;
    private boolean fromBackupStrategy;
    private String storageUrl;
    private String dataBackupUrl;
    private String logBackupUrl;
    private BackupStorageType backupStorageType;
    private ObjectStorageSecretModel ossSecretModel;
    private List<BackupAdvancedConfigModel> advancedConfigList;

    public static BackupConfig fromParam(BackupConfigParam param) {
        if (param == null) {
            return null;
        }
        return BackupConfig.builder().useCustomStorage(param.isUseCustomStorage())
                .fromBackupStrategy(param.isFromBackupStrategy()).storageUrl(param.getStorageUrl())
                .dataBackupUrl(param.getDataBackupUrl()).logBackupUrl(param.getLogBackupUrl())
                .backupStorageType(param.getBackupStorageType()).ossSecretModel(param.getOssSecretModel())
                .advancedConfigList(param.getAdvancedConfigList()).build();
    }

    @JsonIgnore
    public String getSanitizedStorageUrl() {
        return sanitize(storageUrl);
    }

    @JsonIgnore
    public String getSanitizedDataBackupUrl() {
        return sanitize(dataBackupUrl);
    }

    @JsonIgnore
    public String getSanitizedLogBackupUrl() {
        return sanitize(logBackupUrl);
    }

    @JsonIgnore
    public String getSanitizedCompleteStorageUrl() {
        return complete(sanitize(storageUrl));
    }

    @JsonIgnore
    public String getSanitizedCompleteDataBackupUrl() {
        return complete(sanitize(dataBackupUrl));
    }

    @JsonIgnore
    public String getSanitizedCompleteLogBackupUrl() {
        return complete(sanitize(logBackupUrl));
    }

    /** The url without its "?..." parameters, which may hold access keys. */
    public static String sanitize(String url) {
        return url == null ? null : StringUtils.substringBefore(url, "?");
    }

    /** Prefixes the scheme of the storage type when the url has none. */
    private String complete(String url) {
        if (StringUtils.isEmpty(url) || url.contains("://") || backupStorageType == null) {
            return url;
        }
        String scheme = switch (backupStorageType) {
            case BACKUP_STORAGE_OSS -> "oss://";
            case BACKUP_STORAGE_COS -> "cos://";
            case BACKUP_STORAGE_S3 -> "s3://";
            default -> "file://";
        };
        return scheme + StringUtils.removeStart(url, backupStorageType == BackupStorageType.BACKUP_STORAGE_FILE ? "" : "/");
    }
}
