package com.veldevel.ocp.core.model.kms;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * KMS details carried by the access key id of a tenant's external KMS info.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KmsAKInfo {

    private String endpoint;
    private String region;
    private String kmsProvider;
    private String accessKeySecretVersion;
}
