package com.veldevel.ocp.storage.softwarepackage.model;

import com.veldevel.ocp.core.constant.file.FileType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored software package: its name (e.g. RpmUtils.OB_PACKAGE_NAME), file, version and platform.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SoftwarePackageMeta {

    private Long id;
    private String name;
    private String fileName;
    private FileType fileType;
    private String version;
    private String buildNumber;
    private String architecture;
    private String operatingSystem;
}
