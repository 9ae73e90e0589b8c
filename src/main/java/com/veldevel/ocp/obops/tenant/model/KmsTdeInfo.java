package com.veldevel.ocp.obops.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The KMS a tenant's TDE master key comes from: provider, endpoint, CMK and its access key.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KmsTdeInfo {

    /** A KmsProviderType value. */
    private String kmsProvider;
    private String endpoint;
    private String region;
    private String cmkId;
    private String accessKeyId;
    @ToString.Exclude
    private String accessKeySecret;
    private String accessKeySecretVersion;
}
