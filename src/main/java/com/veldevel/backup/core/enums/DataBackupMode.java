/*
 * Full or incremental data backup; backupNow uses FULL_BACKUP when the request gives none.
 */
package com.veldevel.backup.core.enums;

public enum DataBackupMode {
    FULL_BACKUP,
    INCREMENTAL_BACKUP;
}
