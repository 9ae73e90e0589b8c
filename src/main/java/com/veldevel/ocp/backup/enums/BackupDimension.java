/*
 * Scope of a backup object; ObBackupObject picks TENANT whenever a tenant id is set.
 */
package com.veldevel.ocp.backup.enums;

public enum BackupDimension {
    CLUSTER,
    TENANT;
}
