/*
 * The kind of backup a request asks for; backupNow accepts only PHYSICAL_BACKUP.
 */
package com.veldevel.backup.core.enums;

public enum BackupMode {
    PHYSICAL_BACKUP,
    LOGICAL_BACKUP;
}
