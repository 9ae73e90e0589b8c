package com.veldevel.ocp.core.metadb.repo.ob.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Object storage access settings kept (as JSON) with a tenant's log backup storage.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorageSecretDto {

    private String endpoint;

    private String region;

    private String appId;

    private String accessKeyId;

    private String accessKeySecret;
}
