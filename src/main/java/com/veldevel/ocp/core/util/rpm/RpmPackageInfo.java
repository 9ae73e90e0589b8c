package com.veldevel.ocp.core.util.rpm;

import com.veldevel.ocp.core.constant.file.FileType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The parts of a package file name "name-version-release.os.arch.rpm".
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RpmPackageInfo {

    private String name;
    private String version;
    private String release;
    private String operatingSystem;
    private String architecture;
    /** OB_SERVER_INSTALL_PACKAGE for an ob server package, else null. */
    private FileType type;

    /** "version-release", e.g. "4.2.1.0-100000102023092807". */
    public String getFullVersion() {
        return version + "-" + release;
    }
}
