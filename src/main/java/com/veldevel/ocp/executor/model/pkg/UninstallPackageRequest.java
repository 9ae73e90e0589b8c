/*
 * Lombok data holder naming a package by its full name, together with its install path.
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
public class UninstallPackageRequest {

    private String fullPackageName;
    private String installPath;
}
