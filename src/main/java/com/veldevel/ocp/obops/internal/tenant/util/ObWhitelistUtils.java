package com.veldevel.ocp.obops.internal.tenant.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Whitelists are comma-separated lists of ips, ip ranges or "%".
 */
public final class ObWhitelistUtils {

    private ObWhitelistUtils() {}

    /**
     * Merges the lists in order, trimmed, without blanks and duplicates: ("a,b", "b,c") gives "a,b,c".
     */
    public static String combine(String first, String second) {
        return String.join(",", toSet(first, second));
    }

    /** The entries of the whitelist that are not in the other list. */
    public static String subtract(String whitelist, String other) {
        Set<String> result = toSet(whitelist);
        result.removeAll(toSet(other));
        return String.join(",", result);
    }

    private static Set<String> toSet(String... lists) {
        return Stream.of(lists).filter(StringUtils::isNotBlank)
                .flatMap(list -> Arrays.stream(list.split(",")))
                .map(String::trim).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
