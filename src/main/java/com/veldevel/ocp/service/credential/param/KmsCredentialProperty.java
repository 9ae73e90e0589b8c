package com.veldevel.ocp.service.credential.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Access to a key management service and the master key kept there.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KmsCredentialProperty {

    private String kmsProvider;
    private String cmkId;
    private String endpoint;
    private String region;
    private String accessKeyId;
    @ToString.Exclude
    private String accessKeySecret;
    private String accessKeySecretVersion;
}
