package com.veldevel.ocp.obsdk.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Version comparison of ob versions such as "4.2.1.0", "3.2.00" or "4.2.1.1-100000012022": numeric
 * parts are compared one by one, missing parts count as 0 and a build suffix after '-' is ignored.
 */
public final class ObSdkUtils {

    private ObSdkUtils() {
    }

    /** version < target */
    public static boolean versionBefore(String version, String target) {
        return compare(version, target) < 0;
    }

    /** version >= target */
    public static boolean versionAfter(String version, String target) {
        return compare(version, target) >= 0;
    }

    /** from <= version < to */
    public static boolean versionBetween(String version, String from, String to) {
        return versionAfter(version, from) && versionBefore(version, to);
    }

    public static boolean versionAfter400(String version) {
        return versionAfter(version, "4.0.0.0");
    }

    /**
     * The cgroup environment step runs only when a minimum version is configured and the cluster
     * has reached it.
     */
    public static boolean enableCGroupEnvTask(String version, String minVersion) {
        return StringUtils.isNotBlank(minVersion) && versionAfter(version, minVersion);
    }

    public static int compare(String v1, String v2) {
        long[] a = parse(v1);
        long[] b = parse(v2);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? a[i] : 0;
            long y = i < b.length ? b[i] : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    private static long[] parse(String version) {
        if (StringUtils.isBlank(version)) {
            return new long[0];
        }
        String[] parts = StringUtils.substringBefore(version.trim(), "-").split("\\.");
        long[] result = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String digits = parts[i].replaceAll("\\D.*$", "");
            result[i] = digits.isEmpty() ? 0 : Long.parseLong(digits);
        }
        return result;
    }
}
