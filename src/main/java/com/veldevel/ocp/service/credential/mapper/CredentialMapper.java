package com.veldevel.ocp.service.credential.mapper;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.Credential;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns stored credentials of a target type into models and back. The secret column holds the
 * secret parts of the model as JSON, encrypted with AES-GCM under the SHA-256 of the secret key
 * (Base64 of the 12 byte IV followed by the cipher text).
 */
public final class CredentialMapper {

    private static final SecureRandom RANDOM = new SecureRandom();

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
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, secretKey, iv);
            byte[] encrypted = cipher.doFinal(JsonUtils.unsafeToJsonString(secrets).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                    .put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("failed to encrypt credential", e);
        }
    }

    private static String decrypt(String secret, String secretKey) {
        byte[] bytes = Base64.getDecoder().decode(secret);
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, secretKey, Arrays.copyOf(bytes, 12));
            return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("failed to decrypt credential, wrong secret key?", e);
        }
    }

    private static Cipher cipher(int mode, String secretKey, byte[] iv) throws GeneralSecurityException {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
