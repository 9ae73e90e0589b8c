package com.veldevel.ocp.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible encodings of secrets kept in settings and the metadb.
 */
public final class Encryptors {

    /** Encodes and decodes one kind of stored secret. */
    public interface Encryptor {

        String encrypt(String plain);

        String decrypt(String encrypted);
    }

    // printable ASCII is rotated by this shift; other characters stay as they are
    private static final int SHIFT = 7;
    private static final int FIRST = 32;
    private static final int RANGE = 95;

    private static final Encryptor CAESAR_BASE64 = new Encryptor() {
        @Override
        public String encrypt(String plain) {
            return plain == null ? null : base64(rotate(plain, SHIFT));
        }

        @Override
        public String decrypt(String encrypted) {
            return encrypted == null ? null : rotate(unbase64(encrypted), RANGE - SHIFT);
        }
    };

    private static final Encryptor OCP_LEGACY = new Encryptor() {
        @Override
        public String encrypt(String plain) {
            return plain == null ? null : base64(plain);
        }

        @Override
        public String decrypt(String encrypted) {
            return encrypted == null ? null : unbase64(encrypted);
        }
    };

    private Encryptors() {
    }

    /** A Caesar shift over printable ASCII, then Base64. */
    public static Encryptor caesarBase64() {
        return CAESAR_BASE64;
    }

    /** The older format: Base64 of the UTF-8 text. */
    public static Encryptor ocpLegacy() {
        return OCP_LEGACY;
    }

    private static String rotate(String text, int shift) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            sb.append(c >= FIRST && c < FIRST + RANGE ? (char) (FIRST + (c - FIRST + shift) % RANGE) : c);
        }
        return sb.toString();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String unbase64(String text) {
        return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
    }
}
