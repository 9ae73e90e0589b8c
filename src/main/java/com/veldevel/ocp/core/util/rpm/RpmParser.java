/*
 * Splits an rpm file name into its parts with one regex and returns an empty Optional when the
 * name does not fit. The throwing accessors go through parse, and isObRpmPackage relies on the
 * type that is set only for the server package name.
 */
package com.veldevel.ocp.core.util.rpm;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.version.ob.ObVersion;

/**
 * Parses package file names such as "<server package>-ce-4.2.1.0-100000102023092807.el7.x86_64.rpm":
 * name, version, release (the build number), os and architecture.
 */
public final class RpmParser {

    private static final Pattern RPM = Pattern.compile(
            "^(?<name>.+?)-(?<version>\\d+(?:\\.\\d+)+)-(?<release>[^.]+)\\.(?<os>[^.]+)\\.(?<arch>[^.]+)\\.rpm$");
    /**
     * Matches only the exact server package name, or that name followed by "-ce".
     */
    private static final Pattern OB_SERVER = Pattern.compile("^" + RpmUtils.OB_PACKAGE_NAME + "(-ce)?$");

    private RpmParser() {
    }

    public static Optional<RpmPackageInfo> parseOptional(String rpmName) {
        // Only the text after the last '/' is matched, so a path parses like its file name; a null
        // name yields empty.
        Matcher m = rpmName == null ? null : RPM.matcher(baseName(rpmName));
        if (m == null || !m.matches()) {
            return Optional.empty();
        }
        String name = m.group("name");
        return Optional.of(RpmPackageInfo.builder()
                .name(name)
                .version(m.group("version"))
                .release(m.group("release"))
                .operatingSystem(m.group("os"))
                .architecture(m.group("arch"))
                .type(OB_SERVER.matcher(name).matches() ? FileType.OB_SERVER_INSTALL_PACKAGE : null)
                .build());
    }

    private static RpmPackageInfo parse(String rpmName) {
        return parseOptional(rpmName).orElseThrow(() -> new IllegalArgumentException("invalid rpm name: " + rpmName));
    }

    /** True for an ob server package (RpmUtils.OB_PACKAGE_NAME, with or without "-ce"). */
    public static boolean isObRpmPackage(String rpmName) {
        return parseOptional(rpmName).map(info -> info.getType() == FileType.OB_SERVER_INSTALL_PACKAGE).orElse(false);
    }

    /** The version of a package, e.g. 4.2.1.0-100000102023092807. */
    public static ObVersion getObVersion(String rpmName) {
        // A release that does not start with digits leaves the build number at 0 in ObVersion.
        return new ObVersion(parse(rpmName).getFullVersion());
    }

    /** The os part of the name, e.g. "el7". */
    public static String getOperatingSystem(String rpmName) {
        return parse(rpmName).getOperatingSystem();
    }

    private static String baseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
