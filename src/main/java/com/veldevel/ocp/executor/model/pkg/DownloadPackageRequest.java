package com.veldevel.ocp.executor.model.pkg;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A software package of the platform's package store to fetch; its file on the host is named
 * name-version-buildNumber.operatingSystem.architecture.rpm.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DownloadPackageRequest {

    private String name;
    private String version;
    private String buildNumber;
    private String operatingSystem;
    private String architecture;

    public String fileName() {
        return String.format("%s-%s-%s.%s.%s.rpm", name, version, buildNumber, operatingSystem, architecture);
    }
}
