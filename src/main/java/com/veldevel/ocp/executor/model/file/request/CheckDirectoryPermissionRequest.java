/*
 * Asks whether user may access directory with the given permission; checkDirectoryPermission
 * answers with a HostDirectoryPermissionCheckResult.
 */
package com.veldevel.ocp.executor.model.file.request;

import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckDirectoryPermissionRequest {

    private String directory;
    private String user;
    private HostDirectoryPermission permission;
}
