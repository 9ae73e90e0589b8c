/*
 * Cluster name, version, run user and paths shared by obInstallPreCheck,
 * obInstallPrepareDirectories and obInstallCleanDirectories.
 */
package com.veldevel.ocp.executor.model.ob.request;

import com.veldevel.ocp.executor.model.ob.ObPath;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObClusterInstallRequest {

    private String obClusterName;
    private String obVersion;
    private String runUser;
    private ObPath obPath;
}
