package com.veldevel.ocp.core.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.model.kms.KmsAKInfo;

/**
 * Helpers of the KMS-backed tenant encryption. The access key id that a tenant's external_kms_info
 * carries is the Base64 of the JSON of its {@link KmsAKInfo}.
 */
public final class KmsKeyUtils {

    private static final int SECRET_KEY_BYTES = 32;

    private KmsKeyUtils() {
    }

    /** The KMS details encoded in an access key id, or null when it does not carry them. */
    public static KmsAKInfo parseKmsAK(String accessKeyId) {
        if (accessKeyId == null || accessKeyId.isEmpty()) {
            return null;
        }
        try {
            String json = new String(Base64.getDecoder().decode(accessKeyId), StandardCharsets.UTF_8);
            return JsonUtils.unsafeFromJson(json, KmsAKInfo.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The access key id that carries the given KMS details (inverse of parseKmsAK). */
    public static String toKmsAK(KmsAKInfo info) {
        return Base64.getEncoder().encodeToString(
                JsonUtils.unsafeToJsonString(info).getBytes(StandardCharsets.UTF_8));
    }

    /** A new random secret key, encoded for storage (caesar-base64). */
    public static String encryptSecretKey() {
        byte[] key = new byte[SECRET_KEY_BYTES];
        new SecureRandom().nextBytes(key);
        return Encryptors.caesarBase64().encrypt(Base64.getEncoder().encodeToString(key));
    }
}
