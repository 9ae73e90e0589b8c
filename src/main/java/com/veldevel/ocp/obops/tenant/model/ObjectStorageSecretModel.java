/*
 * Carries object storage access settings and copies them from the metadb DTO. The secret is
 * excluded from toString, so logged instances do not show it.
 */
package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObjectStorageSecretDto;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Access to an object storage (OSS, COS, S3): endpoint and keys; appId for COS, region for S3.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorageSecretModel {

    private String endpoint;
    private String accessKeyId;
    @ToString.Exclude
    private String accessKeySecret;
    private String appId;
    private String region;

    /**
     * A null DTO returns null, so callers must check the result. Otherwise all five fields are
     * copied as the DTO's getters return them.
     */
    public static ObjectStorageSecretModel fromObjectStorageSecretDto(ObjectStorageSecretDto dto) {
        if (dto == null) {
            return null;
        }
        return ObjectStorageSecretModel.builder().endpoint(dto.getEndpoint()).accessKeyId(dto.getAccessKeyId())
                .accessKeySecret(dto.getAccessKeySecret()).appId(dto.getAppId()).region(dto.getRegion()).build();
    }
}
