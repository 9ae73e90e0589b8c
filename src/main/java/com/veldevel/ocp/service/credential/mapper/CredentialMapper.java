package com.veldevel.ocp.service.credential.mapper;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.util.CryptoUtils;

/**
 * Turns stored credentials of a target type into models and back. The secret column holds the
 * secret parts of the model as JSON, encrypted with AES-GCM under the SHA-256 of the secret key
 * (Base64 of the 12 byte IV followed by the cipher text).
 */
public final class CredentialMapper {

    private final AccessTargetType targetType;

    private CredentialMapper(AccessTargetType targetType) {
        this.targetType = targetType;
    }

    public static CredentialMapper of(AccessTargetType targetType) {
        return new CredentialMapper(targetType);
    }

    /** The model with the decrypted secret of the entity. */
    public Credential mapToModel(CredentialEntity entity, String secretKey) {
        Credential credential = entity.getSecret() == null ? new Credential()
                : JsonUtils.unsafeFromJson(decrypt(entity.getSecret(), secretKey), Credential.class);
        credential.setId(entity.getId());
        credential.setName(entity.getName());
        credential.setDescription(entity.getDescription());
        credential.setTargetType(entity.getTargetType() == null ? targetType : entity.getTargetType());
        return credential;
    }

    /** The encrypted form of the model's secret parts (id, name and description are left out). */
    public String encryptSecret(Credential credential, String secretKey) {
        Credential secrets = Credential.builder().obJdbcSecret(credential.getObJdbcSecret())
                .kmsSecret(credential.getKmsSecret()).keystoreSecret(credential.getKeystoreSecret())
                .objectStorageSecret(credential.getObjectStorageSecret()).slsSecret(credential.getSlsSecret())
                .esSecret(credential.getEsSecret()).build();
        try {
            return CryptoUtils.encryptToString(JsonUtils.unsafeToJsonString(secrets), secretKey);
        } catch (IllegalStateException e) {
            throw new IllegalStateException("failed to encrypt credential", e.getCause());
        }
    }

    private static String decrypt(String secret, String secretKey) {
        try {
            return CryptoUtils.decryptToString(secret, secretKey);
        } catch (IllegalStateException e) {
            throw new IllegalStateException("failed to decrypt credential, wrong secret key?", e.getCause());
        }
    }
}
