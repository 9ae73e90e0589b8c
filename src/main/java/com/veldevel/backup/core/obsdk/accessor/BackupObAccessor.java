package com.veldevel.backup.core.obsdk.accessor;

/**
 * Backup access to one tenant, grouped by area.
 */
public interface BackupObAccessor {

    BackupAccessor backup();
}
