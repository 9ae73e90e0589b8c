/*
 * The four answers checkDirectoryPermission can give, one per call.
 */
package com.veldevel.ocp.executor.model.file;

public enum HostDirectoryPermissionCheckResult {
    HAS_PERMISSION,
    NO_PERMISSION,
    DIRECTORY_NOT_EXISTS,
    USER_NOT_EXISTS;
}
