package com.veldevel.backup.core.obsdk.accessor;

import java.util.Optional;

/**
 * Log backup of the tenant the accessor is logged in to.
 */
public interface BackupAccessor {

    /** The log archive destination, empty when none is set. */
    Optional<String> getLogArchiveDest();

    /** Sets the log archive destination; an empty value clears it. */
    void setLogArchiveDest(String dest);

    void startLogBackup();

    /** Sets the data backup destination and starts a data backup job of the tenant (full unless incremental). */
    void startDataBackup(String dataBackupDest, boolean incremental);
}
