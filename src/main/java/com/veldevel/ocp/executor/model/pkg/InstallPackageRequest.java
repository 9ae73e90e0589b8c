package com.veldevel.ocp.executor.model.pkg;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InstallPackageRequest {

    private String rpmFile;
    private String installPath;
    /** replace an installed package of the same name */
    private boolean force;
}
