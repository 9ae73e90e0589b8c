/*
 * Names the two backup task kinds, data backup and log backup.
 */
package com.veldevel.ocp.obops.cluster.constants;

public enum ObBackupTaskType {
    DATA_BACKUP,
    LOG_BACKUP;
}
