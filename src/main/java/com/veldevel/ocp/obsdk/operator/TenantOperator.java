package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.obsdk.accessor.database.model.BackupStorageInfo;
import com.veldevel.ocp.obsdk.accessor.database.model.ObKeystore;
import com.veldevel.ocp.obsdk.accessor.database.model.ObTablespace;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import com.veldevel.ocp.obsdk.enums.RootServiceJobType;
import com.veldevel.ocp.obsdk.operator.tenant.model.CloneTenantInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.RestoreDataMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.ScnWithTimestamp;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantCloneProgress;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantJobProgress;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantResourceLimit;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Tenants of one cluster, seen from its sys tenant.
 */
public interface TenantOperator {

    /** All tenants with full details (role, standby and protection state). */
    List<ObTenant> listTenant();

    /** All tenants with the basic columns only; see the append methods for the rest. */
    List<ObTenant> listTenantBasic();

    void appendTenantRole(List<ObTenant> tenants);

    void appendReadOnly(List<ObTenant> tenants);

    void appendServiceName(List<ObTenant> tenants);

    /**
     * @throws org.springframework.dao.EmptyResultDataAccessException when no such tenant exists
     */
    ObTenant getTenant(Long obTenantId);

    /** null when no such tenant exists */
    ObTenant getTenant(String tenantName);

    void deleteTenant(String tenantName);

    void modifyLocality(String tenantName, String locality);

    void upgradeDataVersion(String tenantName);

    int countUpgradeDataVersionEvent(Long obTenantId, String targetShortVersion);

    Map<Long, RestoreDataMode> getRestoreDataModeMap(List<Long> obTenantIds);

    List<TenantResourceLimit> getTenantResourceLimit(Long obTenantId);

    /** The latest root service job of the type for the tenant, null if there is none. */
    TenantJobProgress getJobProgress(Long obTenantId, RootServiceJobType jobType);

    // clone
    ObTenant cloneTenant(CloneTenantInput input);

    /** The running clone job of the tenant, null when none is running. */
    TenantCloneProgress getTenantCloneProgress(String clonedTenantName, Long clonedObTenantId);

    /** The finished clone job of the tenant, null when there is none. */
    TenantCloneProgress getTenantCloneHistory(String clonedTenantName, Long clonedObTenantId);

    void cancelCloneTenant(String clonedTenantName);

    // log streams, backup and standby
    /** Leader address ("ip:port", null without leader) by log stream id. */
    Map<Long, String> getLsLeaders(Long obTenantId);

    Long getLsLogEndScn(Long obTenantId, Long lsId);

    /** The newest begin time (ns) of the log kept by the tenant's log streams; 0 when all log is kept. */
    Long getLsMaxBeginLsnTime(Long obTenantId);

    ScnWithTimestamp getSyncScnWithTimestamp(Long obTenantId);

    Optional<ObLogBackupTask> getDoingLogBackupTask(Long obTenantId);

    /** null when no log archive destination is set */
    BackupStorageInfo getLogBackupStorageInfo(Long obTenantId);

    /** null when the tenant has no restore source */
    ObLogRestoreSource getLogRestoreSource(Long obTenantId);

    List<ObLsLogRestoreStatus> getLogRestoreStatus(Long obTenantId);

    // encryption
    /** null when the tenant has no keystore */
    ObKeystore getKeystore(Long obTenantId);

    ObTablespace getTablespace(Long obTenantId, String tablespaceName);

    List<ObTablespace> listEncryptedTablespace(Long obTenantId);

    // standby creation, service names, arbitration
    /** Creates a standby tenant on the pools that fetches its log from the source over the network. */
    ObTenant createStandbyTenant(String tenantName, String primaryZone, String locality,
            List<String> resourcePoolNames, ChangeLogRestoreSourceInput restoreSource);

    void createServiceName(String tenantName, String serviceName);

    void startServiceName(String tenantName, String serviceName);

    void stopServiceName(String tenantName, String serviceName);

    void deleteServiceName(String tenantName, String serviceName);

    /** Starts enabling (ENABLED) or disabling (DISABLED) the arbitration service for the tenant. */
    void changeArbitrationServiceStatus(String tenantName, TenantArbitrationStatus targetStatus);

    /** Sets the resource pools the tenant uses (ALTER TENANT ... RESOURCE_POOL_LIST). */
    void modifyResourcePoolList(String tenantName, List<String> resourcePoolNames);
}
