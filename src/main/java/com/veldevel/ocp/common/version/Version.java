/*
 * Parses the text once into numeric parts. compareTo works only on those parts, so the build
 * suffix after '-' never affects the ordering.
 */
package com.veldevel.ocp.common.version;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * A dotted version such as "4.2.1.0", optionally followed by "-build"; numbers compare
 * numerically and missing parts count as 0.
 */
@EqualsAndHashCode
public class Version implements Comparable<Version> {

    private final String version;
    private final List<Integer> parts = new ArrayList<>();

    public Version(String version) {
        if (version == null || version.isBlank()) {
            throw new IllegalArgumentException("version is empty");
        }
        this.version = version.trim();
        for (String p : getShortVersion().split("\\.")) {
            // Each piece keeps only its leading digits, and a piece with none counts as 0:
            // "4.2rc1.x" gives [4, 2, 0].
            parts.add(Integer.parseInt(p.replaceAll("\\D.*$", "").isEmpty() ? "0" : p.replaceAll("\\D.*$", "")));
        }
    }

    /** The version without a build suffix: "4.2.1.0-100" gives "4.2.1.0". */
    public String getShortVersion() {
        int i = version.indexOf('-');
        return i < 0 ? version : version.substring(0, i);
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.size(), other.parts.size()); i++) {
            int a = i < parts.size() ? parts.get(i) : 0;
            int b = i < other.parts.size() ? other.parts.get(i) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return version;
    }
}
