package com.veldevel.ocp.service.credential.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The keystore of an Oracle mode tenant and its password.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KeystoreCredentialProperty {

    private Long clusterId;
    private String clusterName;
    private Long tenantId;
    private String tenantName;
    private String keystore;
    @ToString.Exclude
    private String password;
}
