package com.veldevel.ocp.core.version.ob;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

/**
 * A server version: a short version "4.2.1.0" and an optional build number, written as
 * "4.2.1.0-100000102023092807" (full version). Build versions as servers report them
 * ("4.2.1.0_100000102023092807-abc(Sep 28 2023)") are read too. Orders by short version, then
 * build number.
 */
@EqualsAndHashCode(of = {"shortVersion", "buildNumber"})
public class ObVersion implements Comparable<ObVersion> {

    private static final Pattern PATTERN = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)*)(?:[-_](\\d+))?.*$");

    private final String shortVersion;
    private final long buildNumber;

    public ObVersion(String version) {
        Matcher m = version == null ? null : PATTERN.matcher(version);
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("invalid ob version: " + version);
        }
        this.shortVersion = m.group(1);
        this.buildNumber = m.group(2) == null ? 0L : Long.parseLong(m.group(2));
    }

    public ObVersion(String shortVersion, long buildNumber) {
        this.shortVersion = new ObVersion(shortVersion).shortVersion;
        this.buildNumber = buildNumber;
    }

    public static ObVersion fromBuildVersion(String buildVersion) {
        return new ObVersion(buildVersion);
    }

    public String getShortVersion() {
        return shortVersion;
    }

    public long getBuildNumber() {
        return buildNumber;
    }

    /** "short-build", or the short version alone when there is no build number. */
    public String getFullVersion() {
        return buildNumber == 0L ? shortVersion : shortVersion + "-" + buildNumber;
    }

    /** Numeric comparison of two dotted versions, missing parts counting as 0. */
    public static int compareShortVersion(String a, String b) {
        return compareParts(new ObVersion(a).shortVersion, new ObVersion(b).shortVersion, Integer.MAX_VALUE);
    }

    /** Compares the first two parts (major.minor) only. */
    public static int compareMajorAndMinerVersion(ObVersion a, ObVersion b) {
        return compareParts(a.shortVersion, b.shortVersion, 2);
    }

    @Override
    public int compareTo(ObVersion other) {
        int c = compareParts(shortVersion, other.shortVersion, Integer.MAX_VALUE);
        return c != 0 ? c : Long.compare(buildNumber, other.buildNumber);
    }

    @Override
    public String toString() {
        return getFullVersion();
    }

    /** Compares the first count parts of two short versions numerically, missing parts counting as 0. */
    private static int compareParts(String a, String b, int count) {
        int[] x = parts(a);
        int[] y = parts(b);
        for (int i = 0; i < Math.min(count, Math.max(x.length, y.length)); i++) {
            int c = Integer.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int[] parts(String version) {
        return Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }
}
