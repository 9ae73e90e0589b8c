/*
 * Storage type, access key pair, addressing model, domain, bucket, object name and region that
 * testBackupStorage uses; LogMaskUtils.mask hides both key fields in its JSON.
 */
package com.veldevel.ocp.executor.model.backup.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TestBackupStorageRequest {

    private String backupStorageType;
    private String accessKeyId;
    private String accessKeySecret;
    private String addressingModel;
    private String accessDomainName;
    private String bucketName;
    private String objectName;
    private String region;
}
