package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.obsdk.option.ObRestoreOption;

public interface PhysicalBackupOperator {

    /** Starts restoring a tenant; the restore runs on in the cluster. */
    void restore(ObRestoreOption option);

    /** Status of the restore job: DOING, SUCCESS or FAIL; null when no such job is known. */
    String getRestoreJobStatus(Long restoreJobId);
}
