/*
 * Declares primary/standby tenant operations: standby creation with primary and backup storage
 * checks, log backup setup, restore source, recovery delay and protection mode changes,
 * switchover, failover and disconnect, plus relation and topology queries. Most changes return a
 * TaskInstance, and several have a precheck counterpart returning a result model that can be
 * called first. Batch forms work across a cluster.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.tenant.model.BackupStorageDisplayInfo;
import com.veldevel.ocp.obops.tenant.model.CheckPrimaryTenantResult;
import com.veldevel.ocp.obops.tenant.model.ModifyTenantLogSourcePreCheckResult;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.SwitchoverPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obops.tenant.param.BackupConfigParam;
import com.veldevel.ocp.obops.tenant.param.BatchFailoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.BatchSwitchoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.CheckPrimaryTenantInfoParam;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.param.FailoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.ModifyProtectionModeParam;
import com.veldevel.ocp.obops.tenant.param.ModifyStandbyRecoveryDelayParam;
import com.veldevel.ocp.obops.tenant.param.ModifyTenantLogRestoreSourceParam;
import com.veldevel.ocp.obops.tenant.param.SwitchoverObTenantParam;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageConfigResult;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageParam;
import com.veldevel.ocp.obops.tenant.param.TestLogBackupStorageParam;
import java.util.List;

public interface TenantStandbyService {

    /**
     * Keyed by cluster id like createStandbyTenant and testBackupStorageConfig; the log-backup
     * storage test below takes a tenant id instead.
     */
    CheckPrimaryTenantResult checkPrimaryTenantInfo(Long clusterId, CheckPrimaryTenantInfoParam param);

    TestBackupStorageConfigResult testBackupStorageConfig(Long clusterId, TestBackupStorageParam param);

    TaskInstance createStandbyTenant(Long clusterId, CreateStandbyTenantParam param);

    TestBackupStorageConfigResult testLogBackupStorageConfig(Long tenantId, TestLogBackupStorageParam param);

    TaskInstance startLogBackup(Long tenantId, BackupConfigParam backupConfigParam);

    /**
     * Overload adding waitUntilFinished, which the two-argument form does not expose.
     */
    TaskInstance startLogBackup(Long tenantId, BackupConfigParam backupConfigParam, boolean waitUntilFinished);

    TaskInstance startFullBackup(Long tenantId);

    BackupStorageDisplayInfo getBackupStorageDisplayInfo(Long tenantId);

    void checkLogBackupPreconditions(Long tenantId);

    void checkTenantLogComplete(Long tenantId);

    List<TenantInfo> listRelationTenants(Long tenantId);

    List<TenantInfo> listAllRelationTenants(Long clusterId);

    ModifyTenantLogSourcePreCheckResult modifyRestoreSourcePreCheck(Long tenantId, ModifyTenantLogRestoreSourceParam param);

    TaskInstance modifyRestoreSource(Long tenantId, ModifyTenantLogRestoreSourceParam param);

    TaskInstance modifyRecoveryDelay(Long tenantId, ModifyStandbyRecoveryDelayParam param);

    TaskInstance modifyProtectionMode(Long tenantId, ModifyProtectionModeParam param);

    List<TenantInfo> getStandbyRelationTopo(Long tenantId);

    /**
     * Returns nothing, unlike the task-returning operations here; startLogTransport below is its
     * counterpart.
     */
    void suspendLogTransport(Long tenantId);

    void startLogTransport(Long tenantId);

    List<TenantInfo> listSiblingTenants(Long tenantId);

    SwitchoverPreCheckResult switchoverObTenantPreCheck(Long tenantId, SwitchoverObTenantParam param);

    TaskInstance switchoverObTenant(Long tenantId, SwitchoverObTenantParam param);

    /**
     * Batch forms return lists of the same result and task types as the single-tenant methods.
     */
    List<SwitchoverPreCheckResult> batchSwitchoverObTenantPreCheck(Long clusterId, BatchSwitchoverTenantParam param);

    List<TaskInstance> batchSwitchoverObTenant(Long clusterId, BatchSwitchoverTenantParam param);

    /**
     * The precheck needs only the tenant, while failoverObTenant also takes a FailoverTenantParam.
     */
    ObTenantPreCheckResult failoverObTenantPreCheck(Long tenantId);

    TaskInstance failoverObTenant(Long tenantId, FailoverTenantParam param);

    /**
     * Prechecks a whole cluster, yet batchFailoverObTenant below takes only its param, not a
     * cluster id.
     */
    List<ObTenantPreCheckResult> batchFailoverObTenantPreCheck(Long clusterId);

    List<TaskInstance> batchFailoverObTenant(BatchFailoverTenantParam param);

    ObTenantPreCheckResult disconnectStandbyTenantPreCheck(Long tenantId);

    TaskInstance disconnectStandbyTenant(Long tenantId);

    /**
     * Takes the creation param and the primary's id rather than a standby, so it can run before
     * creation.
     */
    void validateLogBackupUrl(CreateStandbyTenantParam param, Long primaryTenantId);

    /**
     * Both rebuild checks return a Long whose meaning the signature leaves open; the second also
     * takes a standby cluster id.
     */
    Long checkRebuildStandbyTenantPreconditions(Long standbyTenantId);

    Long checkRebuildStandbyTenantCreationPreconditions(Long standbyClusterId, Long standbyTenantId);

    void verifyStandbyTenantLogSyncNormal(Long standbyTenantId);
}
