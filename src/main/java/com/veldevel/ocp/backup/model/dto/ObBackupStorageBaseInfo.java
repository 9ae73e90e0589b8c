/*
 * Describes one backup storage and checks that it is usable. getObjectStorageAccessKey merges the
 * general key and the type-specific keys into one ObjectStorageAccessKey. validate uses that
 * merged key to check the fields that each storage type needs.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.backup.core.enums.BackupStorageType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * One backup storage: its url and type, the access key of an object storage (set either as the
 * general key or as the key of its type) and advanced options.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObBackupStorageBaseInfo {

    private String storageUrl;
    private BackupStorageType backupStorageType;
    private ObjectStorageAccessKey objectStorageAccessKey;
    private OssAccessKey ossAccessKey;
    private CosAccessKey cosAccessKey;
    private S3AccessKey s3AccessKey;
    private List<BackupAdvancedConfigInfo> advancedConfigList;

    /** The general key, else the one of the storage's type; null for file storage. */
    public ObjectStorageAccessKey getObjectStorageAccessKey() {
        // A general key that is set always wins over the typed ones. With no type, no typed key
        // can be chosen, so the general key is returned even when it is null.
        if (objectStorageAccessKey != null || backupStorageType == null) {
            return objectStorageAccessKey;
        }
        switch (backupStorageType) {
            case BACKUP_STORAGE_OSS:
                // Each case builds a new key from the typed one, so changing the result leaves
                // this object unchanged; a missing typed key gives null.
                return ossAccessKey == null ? null : ObjectStorageAccessKey.builder().endpoint(ossAccessKey.getEndpoint())
                        .accessKeyId(ossAccessKey.getAccessKeyId()).accessKeySecret(ossAccessKey.getAccessKeySecret())
                        .build();
            case BACKUP_STORAGE_COS:
                return cosAccessKey == null ? null : ObjectStorageAccessKey.builder().endpoint(cosAccessKey.getEndpoint())
                        .accessKeyId(cosAccessKey.getAccessKeyId()).accessKeySecret(cosAccessKey.getAccessKeySecret())
                        .appId(cosAccessKey.getAppId()).build();
            case BACKUP_STORAGE_S3:
                return s3AccessKey == null ? null : ObjectStorageAccessKey.builder().endpoint(s3AccessKey.getEndpoint())
                        .accessKeyId(s3AccessKey.getAccessKeyId()).accessKeySecret(s3AccessKey.getAccessKeySecret())
                        .region(s3AccessKey.getRegion()).build();
            // Types without a typed key field, file storage among them, get null.
            default:
                return null;
        }
    }

    /** Throws IllegalArgumentException or NullPointerException naming the first missing part. */
    public void validate() {
        Validate.notNull(backupStorageType, "backupStorageType is required");
        Validate.notBlank(storageUrl, "storageUrl is required");
        // Only non-file storage needs a key; file storage passes once the type and url checks
        // succeed.
        if (backupStorageType.notFile()) {
            ObjectStorageAccessKey key = getObjectStorageAccessKey();
            Validate.notNull(key, "access key is required for %s", backupStorageType.getValue());
            // isNoneBlank fails if any of the three is null, empty or whitespace only.
            Validate.isTrue(StringUtils.isNoneBlank(key.getEndpoint(), key.getAccessKeyId(), key.getAccessKeySecret()),
                    "endpoint, accessKeyId and accessKeySecret are required");
            // Written as "type is not COS, or appId is present", so the appId rule binds only COS;
            // the S3 region check below follows the same pattern.
            Validate.isTrue(backupStorageType != BackupStorageType.BACKUP_STORAGE_COS
                    || StringUtils.isNotBlank(key.getAppId()), "appId is required for COS");
            Validate.isTrue(backupStorageType != BackupStorageType.BACKUP_STORAGE_S3
                    || StringUtils.isNotBlank(key.getRegion()), "region is required for S3");
        }
    }
}
