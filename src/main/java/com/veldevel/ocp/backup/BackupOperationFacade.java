/*
 * Validates an on-demand backup request, resolves the tenants it names, and for each tenant
 * records a RUNNING backup set in the metadb before submitting a TenantDataBackupTask that carries
 * the set id and destinations in its task context. The set is saved twice: first to get its id for
 * the context, then with the id of the submitted task. Recoverable time queries are handed to
 * BackupInfoService by tenant.
 */
package com.veldevel.ocp.backup;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKey;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.ObTenantBackupInfo;
import com.veldevel.ocp.backup.task.TenantDataBackupTask;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.backup.BackupSetEntity;
import com.veldevel.ocp.core.metadb.repo.backup.BackupSetRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.BackupAdvancedConfigModel;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.ObjectStorageSecretModel;
import com.veldevel.ocp.obops.util.BackupUtils;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Backup operations on clusters and tenants: backups on demand, and the recoverable time ranges of
 * a tenant's backups.
 */
@Slf4j
@Service("proxyBackupServiceImpl")
public class BackupOperationFacade {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private BackupSetRepository backupSetRepository;

    @Autowired
    private BackupInfoService backupInfoService;

    /**
     * Submits one data backup task per tenant of the object (every user tenant for a cluster) into
     * the given storage: data under {@code <storage>/<cluster>/<obClusterId>/<tenant>_<obTenantId>/data},
     * logs under the same directory of the log storage with "clog".
     */
    public BackupCommonResponse backupNow(BackupNowParam param) {
        ObBackupObject object = param.getObBackupObject();
        // All checks run before any set or task is created, so a rejected request leaves nothing
        // behind.
        ExceptionUtils.require(object != null, ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "obBackupObject");
        // Logical backups are refused outright.
        ExceptionUtils.require(param.getBackupMode() == BackupMode.PHYSICAL_BACKUP,
                ErrorCodes.BACKUP_LOGICAL_NOT_SUPPORT_TENANT_BACKUP);
        ObBackupServiceStorageConfig storage = param.getObBackupServiceStorageConfig();
        ExceptionUtils.require(storage != null && storage.getObBackupStorageBaseInfo() != null,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "obBackupServiceStorageConfig");
        validate(storage.getObBackupStorageBaseInfo(), "obBackupStorageBaseInfo");
        // With INDEPENDENT log storage, logs use their own storage info; in any other mode they
        // share the data storage, which is then validated twice.
        ObBackupStorageBaseInfo logStorage = storage.getLogStorageMode() == LogStorageMode.INDEPENDENT
                ? storage.getLogBackupStorageBaseInfo() : storage.getObBackupStorageBaseInfo();
        validate(logStorage, "logBackupStorageBaseInfo");
        DataBackupMode mode = param.getDataBackupMode() == null ? DataBackupMode.FULL_BACKUP : param.getDataBackupMode();

        // The cluster dimension, or no tenant id, means every tenant of the cluster except the one
        // named sys; otherwise only the given tenant.
        List<ObTenantEntity> tenants = object.getBackupDimension() == BackupDimension.CLUSTER || object.getTenantId() == null
                ? tenantDaoManager.listTenant(object.getClusterId()).stream()
                        .filter(t -> !"sys".equals(t.getName())).collect(Collectors.toList())
                : Collections.singletonList(tenantDaoManager.nullSafeGetTenant(object.getTenantId()));
        BackupConfig dataConfig = toBackupConfig(storage.getObBackupStorageBaseInfo());
        BackupConfig logConfig = toBackupConfig(logStorage);
        List<Long> taskIds = new ArrayList<>();
        for (ObTenantEntity tenant : tenants) {
            // Only the data part formatted from the data config and the log part formatted from
            // the log config are used, so the two may point at different storages.
            String dataDest = BackupUtils.formatRestoreBackupStorage(dataConfig, tenant).getLeft();
            String logDest = BackupUtils.formatRestoreBackupStorage(logConfig, tenant).getRight();
            // Tenants are submitted one by one; if a later one throws, the sets and tasks of
            // earlier tenants already exist.
            taskIds.add(submitBackup(tenant, mode, dataDest, logDest, param.isKeepLogRunning()));
        }
        BackupCommonResponse response = new BackupCommonResponse();
        // One result for the whole object listing every task id; a cluster with no user tenants
        // gives an empty list.
        response.getBackupObjectOpsResultList().add(new BackupCommonResponse.BackupObjectOpsResult(object, taskIds));
        return response;
    }

    /** The recoverable time ranges of a tenant from all its backups. */
    public ObTenantBackupInfo parseObTenantBackupInfo(ObBackupObject backupObject, QueryTimeScope scope) {
        // Only tenant-level queries are served: a missing tenant id is rejected.
        ExceptionUtils.require(backupObject.getTenantId() != null, ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "tenantId");
        return backupInfoService.parseTenantBackupInfo(backupObject.getTenantId(), scope);
    }

    private Long submitBackup(ObTenantEntity tenant, DataBackupMode mode, String dataDest, String logDest,
            boolean keepLogRunning) {
        BackupSetEntity set = new BackupSetEntity();
        set.setClusterId(tenant.getClusterId());
        set.setTenantId(tenant.getId());
        set.setObClusterId(tenant.getObCluster().getObClusterId());
        set.setClusterName(tenant.getObCluster().getName());
        set.setObTenantId(tenant.getObTenantId());
        set.setTenantName(tenant.getName());
        set.setDataBackupMode(mode);
        // Stored in normalized form, the same form BackupInfoService looks sets up by.
        set.setDataPath(BackupInfoService.normalizePath(dataDest));
        set.setStatus(BackupSetEntity.Status.RUNNING);
        set.setStartTime(OffsetDateTime.now());
        // Saved first so its generated id can go into the task context.
        backupSetRepository.save(set);

        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, tenant.getClusterId());
        context.put(ContextKey.TENANT_ID, tenant.getId());
        // The set id and the keep-log flag are passed as strings.
        context.put(TenantDataBackupTask.BACKUP_SET_ID, String.valueOf(set.getId()));
        context.put(TenantDataBackupTask.DATA_BACKUP_DEST, dataDest);
        context.put(TenantDataBackupTask.LOG_BACKUP_DEST, logDest);
        context.put(TenantDataBackupTask.KEEP_LOG_RUNNING, String.valueOf(keepLogRunning));
        // A one-step template holding a new TenantDataBackupTask; only the id of the submitted
        // instance is kept.
        Long taskId = taskInstanceManager.submitManualTask(new TemplateBuilder().name("Backup tenant now")
                .andThen(new TenantDataBackupTask()).build(), context).getId();
        // The second save links the set to its task.
        set.setTaskId(taskId);
        backupSetRepository.save(set);
        log.info("submitted {} of tenant {}, task {}", mode, tenant.getName(), taskId);
        return taskId;
    }

    private static void validate(ObBackupStorageBaseInfo info, String name) {
        ExceptionUtils.require(info != null, ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, name);
        // Any validation failure is rethrown as a parameter error naming the field, such as
        // "logBackupStorageBaseInfo: " followed by the original message.
        try {
            info.validate();
        } catch (RuntimeException e) {
            throw ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID.exception(name + ": " + e.getMessage());
        }
    }

    private static BackupConfig toBackupConfig(ObBackupStorageBaseInfo info) {
        // Copies the request's storage info into a BackupConfig; without an access key there is no
        // secret model. The advanced config list goes through a JSON round trip into
        // BackupAdvancedConfigModel objects, so fields are matched by name.
        ObjectStorageAccessKey key = info.getObjectStorageAccessKey();
        return BackupConfig.builder().fromBackupStrategy(true).storageUrl(info.getStorageUrl())
                .backupStorageType(info.getBackupStorageType())
                .ossSecretModel(key == null ? null : ObjectStorageSecretModel.builder().endpoint(key.getEndpoint())
                        .accessKeyId(key.getAccessKeyId()).accessKeySecret(key.getAccessKeySecret())
                        .appId(key.getAppId()).region(key.getRegion()).build())
                .advancedConfigList(JsonUtils.fromJsonList(JsonUtils.toJsonString(info.getAdvancedConfigList()),
                        BackupAdvancedConfigModel.class))
                .build();
    }
}
