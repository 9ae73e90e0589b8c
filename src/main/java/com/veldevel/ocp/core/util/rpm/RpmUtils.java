package com.veldevel.ocp.core.util.rpm;

/**
 * Builds ob server package names, the inverse of {@link RpmParser}.
 */
public final class RpmUtils {

    public static final String OB_PACKAGE_NAME = "oceanbase";

    private RpmUtils() {
    }

    /** OB_PACKAGE_NAME for the enterprise edition (empty name), OB_PACKAGE_NAME + "-ce" for "ce". */
    public static String getObPackageName(String edition) {
        if (edition == null || edition.isBlank()) {
            return OB_PACKAGE_NAME;
        }
        return OB_PACKAGE_NAME + "-" + edition.trim().replaceFirst("^-", "").toLowerCase();
    }

    /**
     * "OB_PACKAGE_NAME[-suffix]-fullVersion.os.arch.rpm"; the suffix is the edition name ("" or "ce").
     */
    public static String buildObRpmName(String fullVersion, String architecture, String operatingSystem,
            String suffix) {
        return getObPackageName(suffix) + "-" + fullVersion + "." + operatingSystem + "." + architecture + ".rpm";
    }

    /** True for a community edition package. */
    public static boolean isCE(String rpmName) {
        return RpmParser.parseOptional(rpmName).map(info -> info.getName().endsWith("-ce")).orElse(false);
    }
}
