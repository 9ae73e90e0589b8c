package com.veldevel.ocp.core.model.credential;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Access to a key management service holding a tenant master key.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KmsSecret {

    private String kmsProvider;
    private String cmkId;
    private String kmsEndpoint;
    private String region;
    private String accessKeyId;
    private String accessKeySecret;
    private String accessKeySecretVersion;
}
