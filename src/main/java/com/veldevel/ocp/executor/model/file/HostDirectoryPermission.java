/*
 * Access kind that checkDirectoryPermission tests for a user.
 */
package com.veldevel.ocp.executor.model.file;

public enum HostDirectoryPermission {
    ACCESS_READ,
    ACCESS_WRITE;
}
