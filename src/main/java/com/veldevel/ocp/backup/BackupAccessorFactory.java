package com.veldevel.ocp.backup;

import com.veldevel.backup.core.obsdk.accessor.BackupObAccessor;

/**
 * Hands out backup accessors on one tenant (by metadb tenant id), logged in to that tenant.
 * Implemented by the ob cluster connection layer.
 */
public interface BackupAccessorFactory {

    BackupObAccessor createBackupObAccessor(Long tenantId);
}
