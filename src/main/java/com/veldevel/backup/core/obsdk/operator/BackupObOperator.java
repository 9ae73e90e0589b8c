package com.veldevel.backup.core.obsdk.operator;

/**
 * Backup and restore operations on a cluster's sys tenant.
 */
public interface BackupObOperator {

    PhysicalBackupOperator physicalBackupOperator();
}
