package com.veldevel.ocp.backup;

import com.veldevel.backup.core.obsdk.operator.BackupObOperator;

/**
 * Hands out backup operators on a cluster's sys tenant (by metadb cluster id). Implemented by the ob
 * cluster connection layer; the implementation for operations of the logged-in user is looked up as
 * the bean named "loginUserBackupObOperatorFactory".
 */
public interface BackupObOperatorFactory {

    BackupObOperator createBackupObOperator(Long clusterId);
}
