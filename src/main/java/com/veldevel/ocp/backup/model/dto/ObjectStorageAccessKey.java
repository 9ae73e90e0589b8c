package com.veldevel.ocp.backup.model.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Access key of an object storage of any type: appId for COS, region for S3.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorageAccessKey {

    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;
    private String appId;
    private String region;
}
