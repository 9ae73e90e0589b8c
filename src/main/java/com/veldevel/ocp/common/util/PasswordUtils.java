package com.veldevel.ocp.common.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Password generation.
 */
public final class PasswordUtils {

    private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijkmnpqrstuvwxyz";
    private static final String DIGITS = "23456789";
    // no quotes or backslash, so the password can sit in SQL and shell strings
    private static final String SPECIAL = "!#%+-.=@^_~";
    private static final int LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordUtils() {
    }

    /** A random password with upper and lower case letters, digits and special characters. */
    public static String generateRandomPasswordWithoutQuote() {
        String[] groups = {UPPER, LOWER, DIGITS, SPECIAL};
        String all = UPPER + LOWER + DIGITS + SPECIAL;
        List<Character> chars = new ArrayList<>();
        for (String group : groups) {
            chars.add(group.charAt(RANDOM.nextInt(group.length())));
        }
        while (chars.size() < LENGTH) {
            chars.add(all.charAt(RANDOM.nextInt(all.length())));
        }
        Collections.shuffle(chars, RANDOM);
        StringBuilder sb = new StringBuilder();
        chars.forEach(sb::append);
        return sb.toString();
    }
}
