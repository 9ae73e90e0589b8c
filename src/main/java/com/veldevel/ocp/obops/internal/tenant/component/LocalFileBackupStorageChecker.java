/*
 * Checks backup storage of the local FILE type before a standby tenant is built from it. Each
 * check loads the cluster or tenant, delegates the decision to BackupStorageCheckHelper, and on
 * failure adds an invalid entry with a specific error code to the shared result instead of
 * throwing. A storage is visitable when the OB run user on every non-offline server host has read
 * access to every non-empty storage path. checkVisitable is the per-host test handed to the
 * helper, so it runs on parallel stream threads.
 */
package com.veldevel.ocp.obops.internal.tenant.component;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.BackupStorageChecker;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageConfigResult;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component("localFileBackupStorageChecker")
public class LocalFileBackupStorageChecker implements BackupStorageChecker {

    @Resource
    private HostOperationService hostOperationService;

    @Resource
    private ClusterDaoManager clusterDaoManager;

    @Resource
    private TenantDaoManager tenantDaoManager;

    @Resource
    private BackupStorageCheckHelper backupStorageCheckHelper;

    @Override
    public void checkStorageVisitable(Long clusterId, BackupConfig backupConfig, TestBackupStorageConfigResult result) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        log.info("Check file storage visitable for cluster:{}, backup config:{}", cluster.getName(), backupConfig);
        // The method reference adapts checkVisitable to the helper's three-argument checker; each
        // call checks one host.
        List<String> failedList = backupStorageCheckHelper.checkStorageVisitable(cluster, backupConfig,
                (host, runUser, config) -> checkVisitable(host, runUser, config));
        if (CollectionUtils.isNotEmpty(failedList)) {
            log.warn("Host list {} can't visit the backup storage.", failedList);
            // The whole failed IP list is passed as the single message argument.
            backupStorageCheckHelper.addInvalidMsg(result,
                    ErrorCodes.OB_STANDBY_TENANT_BACKUP_STORAGE_NOT_VISITABLE, failedList);
        }
    }

    @Override
    public void checkBackupCompletable(Long tenantId, BackupConfig backupConfig, TestBackupStorageConfigResult result,
            Long clusterId) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        log.info("Check backup data completable for tenant:{}, backup config:{}", tenant.getName(), backupConfig);
        // clusterId is forwarded unchanged to the max recoverable time lookup; the tenant's own
        // cluster is used for the log stream query.
        Boolean completable = backupStorageCheckHelper.checkBackupCompletable(tenant, backupConfig, clusterId);
        if (!completable) {
            log.warn("Backup data of tenant:{} is not completable", tenant.getName());
            backupStorageCheckHelper.addInvalidMsg(result, ErrorCodes.OB_STANDBY_TENANT_PRIMARY_BACKUP_INCOMPLETE,
                    tenant.getName());
        }
    }

    /**
     * Validates that the backup data belongs to this tenant and cluster. The check runs only for
     * custom storage; configs without that flag return at once and add nothing to the result.
     */
    public void tryCheckBackupValid(Long tenantId, BackupConfig backupConfig, TestBackupStorageConfigResult result) {
        if (!backupConfig.isUseCustomStorage()) {
            log.info("No need to check backup valid because useCustomStorage is false");
            return;
        }
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        log.info("Check backup data valid for tenant:{}, backup config:{}", tenant.getName(), backupConfig);
        Boolean valid = backupStorageCheckHelper.tryCheckBackupValid(tenant, backupConfig);
        if (!valid) {
            log.warn("Backup data is not match with tenant:{}", tenant.getName());
            backupStorageCheckHelper.addInvalidMsg(result, ErrorCodes.OB_STANDBY_TENANT_PRIMARY_BACKUP_NOT_MATCH);
        }
    }

    /**
     * Stops at the first path whose result is anything other than HAS_PERMISSION. Any exception,
     * including one from building the path list, also gives false. If every path is empty the loop
     * does nothing and the host passes.
     */
    public Boolean checkVisitable(HostEntity host, String runUser, BackupConfig backupConfig) {
        try {
            List<String> pathList = getStoragePathList(backupConfig);
            for (String path : pathList) {
                log.info("Check FILE path:{} visitable of host: {}", path, host.getInnerIpAddress());
                HostDirectoryPermissionCheckResult result = hostOperationService.checkDirectoryPermission(host.getId(), path,
                        runUser, HostDirectoryPermission.ACCESS_READ);
                if (result != HostDirectoryPermissionCheckResult.HAS_PERMISSION) {
                    return false;
                }
                log.info("Success to check FILE path:{} visitable of host: {}", path, host.getInnerIpAddress());
            }
        } catch (Exception ex) {
            log.warn("Failed to check permission of host address:{}", host.getInnerIpAddress(), ex);
            return false;
        }
        return true;
    }

    /**
     * The storage URL is always considered. Data and log URLs are added only when the config does
     * not come from a backup strategy. Null or empty entries are dropped, so storage "", data
     * "/a", log "/b" gives ["/a", "/b"].
     */
    private List<String> getStoragePathList(BackupConfig backupConfig) {
        List<String> pathList = Lists.newArrayList();
        pathList.add(backupConfig.getStorageUrl());
        if (!backupConfig.isFromBackupStrategy()) {
            pathList.add(backupConfig.getDataBackupUrl());
            pathList.add(backupConfig.getLogBackupUrl());
        }
        return pathList.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }
}
