/*
 * Lombok data holder for one package's name, version, release, build number, architecture, full
 * package name and install path.
 */
package com.veldevel.ocp.executor.model.pkg;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PackageInfo {

    private String name;
    private String version;
    private String release;
    private String buildNumber;
    private String architecture;
    private String fullPackageName;
    private String installPath;
}
