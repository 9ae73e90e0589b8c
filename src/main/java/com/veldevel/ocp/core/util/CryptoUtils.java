/*
 * Encrypts and decrypts text with AES-GCM under a key derived from a secret string. Both
 * directions build their cipher through the same helper, so they derive the same key, and
 * decryption expects exactly the byte layout that encryption writes.
 */
package com.veldevel.ocp.core.util;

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
 * AES-GCM encryption of stored contents (certificates, keys) with a secret text: the key is the
 * SHA-256 of the secret, the result Base64 of the 12-byte IV followed by the cipher text.
 */
public final class CryptoUtils {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private CryptoUtils() {
    }

    public static String encryptToString(String plain, String secretKey) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call makes the same text encrypt differently each time, as
            // GCM needs an IV that is never reused with one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, secretKey, iv);
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // GCM appends a 16-byte tag (TAG_BITS 128) to the cipher text, so a 5-byte text gives
            // 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                    .put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    public static String decryptToString(String encrypted, String secretKey) {
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            // The first 12 bytes are the IV and the rest is the cipher text with its tag. doFinal
            // checks the tag, so a wrong secret or altered data throws, which surfaces as
            // IllegalStateException.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, secretKey, Arrays.copyOf(data, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("decrypt failed", e);
        }
    }

    private static Cipher cipher(int mode, String secretKey, byte[] iv) throws GeneralSecurityException {
        // The SHA-256 of the UTF-8 secret is always 32 bytes, so the key is AES-256 whatever the
        // length of the secret.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
