package com.veldevel.ocp.executor.internal.util;

import java.util.regex.Pattern;

/**
 * Hides secrets before text reaches a log: the value after a secret-like name followed by '=' or
 * ':' (URL parameters, key=value lists, JSON fields) becomes "******".
 */
public class LogMaskUtils {

    private static final String MASK = "******";
    private static final Pattern SECRET = Pattern.compile(
            "(?i)((?:access_?key(?:_?id|_?secret)?|access_?id|secret(?:_?key)?|password|passwd|pwd|token|credential)"
                    + "\"?\\s*[=:]\\s*\"?)([^&,;\\s\"'})\\]]+)");

    public static String mask(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return SECRET.matcher(text).replaceAll("$1" + MASK);
    }
}
