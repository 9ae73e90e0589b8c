package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored credential with its decrypted secret; the secret field that is set depends on the target type.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Credential {

    private Long id;
    private String name;
    private String description;
    private AccessTargetType targetType;
    private ObJdbcSecret obJdbcSecret;
    private KmsSecret kmsSecret;
    private KeystoreSecret keystoreSecret;
    private ObjectStorageSecret objectStorageSecret;
    private SlsSecret slsSecret;
    private EsSecret esSecret;
}
