/*
 * Starts a physical restore that builds a standby tenant from a primary tenant's backups. run
 * reads the create parameters, the data and log backup configs, the cluster id and the resource
 * pools from the task context. It resolves the data and log storage URLs and picks a recovery time
 * from the primary tenant's last recoverable section. It then submits the restore through a backup
 * operator for the target cluster and stores the generated restore job id in the context for later
 * subtasks. rollback drops any tenant that already exists under the requested name.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.backup.core.obsdk.operator.BackupObOperator;
import com.veldevel.backup.core.obsdk.option.ObRestoreOption;
import com.veldevel.ocp.backup.BackupObOperatorFactory;
import com.veldevel.ocp.backup.model.ObRecoverableSectionItem;
import com.veldevel.ocp.backup.model.RealRecoverableTimeInterval;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.internal.util.JsonUtils;
import com.veldevel.ocp.executor.internal.util.LogMaskUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.internal.tenant.component.TenantBackupHelper;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.util.BackupUtils;
import com.veldevel.ocp.obops.util.TenantUtils;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.service.task.util.BackupConfigContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RestoreStandbyTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Restore standby tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        String paramJson = ctx.get(ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON);
        String backupConfigJson = ctx.get(ContextKey.BACKUP_CONFIG_JSON);
        CreateStandbyTenantParam param = JsonUtils.fromJson(paramJson, CreateStandbyTenantParam.class);
        BackupConfig dataBackupConfig = JsonUtils.unsafeFromJson(backupConfigJson, BackupConfig.class);
        BackupConfig logBackupConfig = BackupConfigContextUtils.getLogBackupConfig(ctx);
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        String resourcePoolListJson = ContextUtils.getContextValue(ctx, ContextKey.RESOURCE_POOL_LIST_JSON);
        List<ResourcePool> resourcePoolList = JsonUtils.fromJsonList(resourcePoolListJson, ResourcePool.class);

        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        // The primary tenant and its cluster supply the source tenant name and the backup cluster
        // name and id used in the restore option below.
        ObTenantEntity primaryTenant = tenantDaoManager.nullSafeGetTenant(param.getPrimaryTenantId());
        ObClusterEntity primaryCluster = clusterDaoManager.nullSafeGetCluster(primaryTenant.getClusterId());

        log.info("Begin to restore tenant {} from cluster {} tenant {}",
                param.getName(), primaryCluster.getName(), primaryTenant.getName());
        Pair<String, String> dataStorageUrl;
        // With custom storage the URL comes from the config alone; otherwise the primary tenant is
        // passed in as well. Of the returned pair, only the left side (data destination) is used
        // for data and only the right side (log destination) for logs.
        if (dataBackupConfig.isUseCustomStorage()) {
            dataStorageUrl = BackupUtils.formatRestoreBackupStorage(dataBackupConfig);
        } else {
            dataStorageUrl = BackupUtils.formatRestoreBackupStorage(dataBackupConfig, primaryTenant);
        }

        Pair<String, String> logStorageUrl;
        if (logBackupConfig.isUseCustomStorage()) {
            logStorageUrl = BackupUtils.formatRestoreBackupStorage(logBackupConfig);
        } else {
            logStorageUrl = BackupUtils.formatRestoreBackupStorage(logBackupConfig, primaryTenant);
        }

        // The configs get the bare form of the URLs before getRealRecoverTime and
        // getTenantTdeBackupKeyPath read them. The full URLs stay in dataStorageUrl and
        // logStorageUrl and go into the restore option.
        dataBackupConfig.setDataBackupUrl(BackupUtils.getBareUrl(dataStorageUrl.getLeft(),
                dataBackupConfig.getBackupStorageType()));
        logBackupConfig.setLogBackupUrl(BackupUtils.getBareUrl(logStorageUrl.getRight(),
                logBackupConfig.getBackupStorageType()));

        // The URLs are only ever logged in masked form.
        log.info("Resolved backup storage url, data storage url:{}, log storage url:{}",
                LogMaskUtils.mask(dataStorageUrl.getLeft()), LogMaskUtils.mask(logStorageUrl.getRight()));

        // This must run before the option is built, because it throws when the primary tenant has
        // no recoverable section, and then no restore is submitted.
        OffsetDateTime recoverTime = getRealRecoverTime(primaryTenant, dataBackupConfig, logBackupConfig, clusterId);
        TenantBackupHelper tenantBackupHelper = BeanUtils.getBean(TenantBackupHelper.class);
        Optional<String> tenantTdeBackupKeyPath = tenantBackupHelper.getTenantTdeBackupKeyPath(primaryTenant.getId(), dataBackupConfig);
        String tdeEncryptSecretKey = Beans.propertyManager().getTdeEncryptSecretKey();
        // use current timestamp as restore job id
        Long restoreJobId = new Date().getTime();
        // backupDestination joins the data and log URLs with a comma, for example "d,l", while
        // dataBackupDestination and logArchiveDestination carry each URL alone. Resource pool
        // names are joined the same way, so pools p1 and p2 give "p1,p2". The restore job id
        // doubles as the description.
        ObRestoreOption restoreOption = ObRestoreOption
                .builder()
                .backupClusterName(primaryCluster.getName())
                .restoreJobId(restoreJobId)
                .destinationTenantName(param.getName())
                .backupObClusterId(primaryCluster.getObClusterId())
                .locality(TenantUtils.buildLocality(param.getZones()))
                .primaryZone(param.getPrimaryZone())
                .sourceTenantName(primaryTenant.getName())
                .resourcePoolList(resourcePoolList.stream().map(ResourcePool::getName).collect(Collectors.joining(",")))
                .backupDestination(String.join(",", dataStorageUrl.getLeft(), logStorageUrl.getRight()))
                .dataBackupDestination(dataStorageUrl.getLeft())
                .restoreOffsetDateTime(recoverTime)
                .logArchiveDestination(logStorageUrl.getRight())
                .backupKeyPath(tenantTdeBackupKeyPath.orElse(null))
                .backupPassword(Encryptors.caesarBase64().decrypt(tdeEncryptSecretKey))
                .description(String.valueOf(restoreJobId))
                .build();
        log.info("Start restore tenant, param:{}", LogMaskUtils.mask(restoreOption.toString()));
        // The operator is taken from the bean named loginUserBackupObOperatorFactory and targets
        // the cluster id from the context, not the primary cluster.
        BackupObOperatorFactory backupObOperatorFactory =
                (BackupObOperatorFactory) BeanUtils.getBean("loginUserBackupObOperatorFactory");
        BackupObOperator backupObOperator = backupObOperatorFactory.createBackupObOperator(clusterId);
        backupObOperator.physicalBackupOperator().restore(restoreOption);
        // The job id reaches the context only after restore returns without throwing.
        ctx.put(ContextKey.RESTORE_TENANT_JOB_ID, restoreJobId);
        log.info("Success to start restore tenant:{}, restore job id:{}", param.getName(), restoreJobId);
        return ctx;
    }

    /**
     * Picks a recovery time a configured number of seconds before the end of the last recoverable
     * interval, clamped so it never falls before that interval's start.
     */
    private OffsetDateTime getRealRecoverTime(ObTenantEntity primaryTenant,
                                              BackupConfig dataBackupConfig,
                                              BackupConfig logBackupConfig,
                                              Long clusterId) {
        TenantBackupHelper tenantBackupHelper = BeanUtils.getBean(TenantBackupHelper.class);
        ObRecoverableSectionItem section = tenantBackupHelper.getLastRecoverableSection(
                primaryTenant.getId(), dataBackupConfig, logBackupConfig, clusterId).orElse(null);
        // A missing section fails the task with OB_STANDBY_TENANT_PRIMARY_BACKUP_INCOMPLETE,
        // naming the primary tenant.
        ExceptionUtils.require(section != null, ErrorCodes.OB_STANDBY_TENANT_PRIMARY_BACKUP_INCOMPLETE,
                primaryTenant.getName());
        Integer advanceSeconds = Beans.propertyManager().getRestoreStandbyTenantAdvanceSeconds();
        RealRecoverableTimeInterval realRecoverableTimeInterval = section.getRealRecoverableTimeInterval();
        // For example, with end 10:00:00 and advanceSeconds 300 this gives 09:55:00. If the start
        // were 09:58:00, the check below would return 09:58:00 instead.
        OffsetDateTime realRecoverTime = realRecoverableTimeInterval.getEndTime().minusSeconds(advanceSeconds);
        if (realRecoverTime.isBefore(realRecoverableTimeInterval.getStartTime())) {
            return realRecoverableTimeInterval.getStartTime();
        }
        return realRecoverTime;
    }

    @Override
    public Context rollback(Context ctx) {
        String paramJson = ctx.get(ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON);
        CreateStandbyTenantParam param = JsonUtils.fromJson(paramJson, CreateStandbyTenantParam.class);
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        TenantOperator tenantOperator = Beans.userObOperatorFactory().createTenantOperator(clusterId);
        ObTenant tenant = tenantOperator.getTenant(param.getName());
        if (tenant != null) {
            log.warn("Tenant {} already been created, drop it now.", tenant.getTenantName());
            tenantOperator.deleteTenant(tenant.getTenantName());
            log.warn("Success to drop tenant {}", tenant.getTenantName());
        }
        return ctx;
    }


    @Override
    public void cancel() {

    }
}
