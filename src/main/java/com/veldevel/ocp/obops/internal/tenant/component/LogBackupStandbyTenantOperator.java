/*
 * Carries out standby tenant operations for the log backup transport mode: creating a standby from
 * the primary's backup, switching over a primary/standby pair, and changing a standby's log
 * restore source. Each method fills a task Context with keys read by later tasks and records
 * tenant status or storage info where needed. It then chains task steps in a TemplateBuilder, some
 * switched on by flags, and submits the result as a manual task. All three methods are
 * transactional with rollback on any exception, so database writes they make are undone if
 * building or submission throws. The task steps themselves run afterwards, in template order.
 */
package com.veldevel.ocp.obops.internal.tenant.component;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.internal.util.JsonUtils;
import com.veldevel.ocp.obops.internal.tenant.task.PrepareSwitchoverTenantTask;
import com.veldevel.ocp.obops.internal.tenant.task.ResetLogRestoreSourceTask;
import com.veldevel.ocp.obops.internal.tenant.task.ResetSwitchoverTenantInfoTask;
import com.veldevel.ocp.obops.internal.tenant.task.RestoreStandbyTenantTask;
import com.veldevel.ocp.obops.internal.tenant.task.SetLogBackupDestTask;
import com.veldevel.ocp.obops.internal.tenant.task.StartTenantLogBackupTask;
import com.veldevel.ocp.obops.internal.tenant.task.SwitchoverToPrimaryTenantTask;
import com.veldevel.ocp.obops.internal.tenant.task.SwitchoverUpdateTenantRoleTask;
import com.veldevel.ocp.obops.internal.tenant.task.UpdateLogRestoreSourceTask;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.param.ModifyTenantLogRestoreSourceParam;
import com.veldevel.ocp.obops.tenant.param.SwitchoverObTenantParam;
import com.veldevel.ocp.obops.util.BackupUtils;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.business.mc.operation.ob.EnableTenantTdeTask;
import com.veldevel.ocp.service.task.business.tenant.CheckTenantLogTransportStatusTask;
import com.veldevel.ocp.service.task.business.tenant.CreateResourcePoolTask;
import com.veldevel.ocp.service.task.business.tenant.CreateTenantServiceNameTask;
import com.veldevel.ocp.service.task.business.tenant.EnableTenantArbitrationTask;
import com.veldevel.ocp.service.task.business.tenant.PrepareCreateTenantTask;
import com.veldevel.ocp.service.task.business.tenant.PrepareOperateTenantTask;
import com.veldevel.ocp.service.task.business.tenant.RestartTenantServiceNameIfStartedTask;
import com.veldevel.ocp.service.task.business.tenant.SetContinuousRecoveryTask;
import com.veldevel.ocp.service.task.business.tenant.SetObTenantParametersTask;
import com.veldevel.ocp.service.task.business.tenant.SetUnknownTypeParamsTask;
import com.veldevel.ocp.service.task.business.tenant.SwitchoverToStandbyTenantTask;
import com.veldevel.ocp.service.task.business.tenant.SyncTenantDataDiskQuotaTask;
import com.veldevel.ocp.service.task.business.tenant.SyncTenantInfoTask;
import com.veldevel.ocp.service.task.business.tenant.UpdateTenantStatusTask;
import com.veldevel.ocp.service.task.business.tenant.WaitLogBackupFinishedTask;
import com.veldevel.ocp.service.task.business.tenant.WaitObTenantAccessibleTask;
import com.veldevel.ocp.service.task.business.tenant.WaitRestoreStandbyTenantSuccessTask;
import com.veldevel.ocp.service.task.business.tenant.WaitTenantChangeArbitrationTask;
import com.veldevel.ocp.service.task.util.BackupConfigContextUtils;

import jakarta.annotation.Resource;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class LogBackupStandbyTenantOperator implements StandbyTenantOperator {

    @Resource
    private TaskInstanceManager taskInstanceManager;
    @Resource
    private TenantOperatorHelperImpl tenantOperatorHelper;
    @Resource
    private TenantBackupHelper tenantBackupHelper;
    @Resource
    private TenantDaoManager tenantDaoManager;

    @Transactional(rollbackFor = Exception.class)
    @Override
    public TaskInstance createStandbyTenant(Long clusterId, Long tenantId, CreateStandbyTenantParam param) {
        log.info("Begin to create standby tenant with backup, cluster:{}, name:{}", clusterId, param.getName());
        Context context = tenantOperatorHelper.buildCreateStandbyContext(clusterId, tenantId, param);
        BackupConfig config = BackupConfig.fromParam(param.getBackupConfig());
        // logConfig points to the same object as config on the custom path, so setting the custom
        // storage flag below also affects the log storage info saved later.
        BackupConfig logConfig = config;
        // A null config means no custom config was given. Both the restore config and the log
        // config then come from the primary tenant's backup strategy and log backup settings, and
        // either one missing aborts with an error carrying the standby tenant id.
        if (config == null) {
            // use backup strategy
            config = tenantBackupHelper.getBackupConfigFromStrategy(param.getPrimaryTenantId()).orElse(null);
            ExceptionUtils.require(config != null, ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET, tenantId);
            logConfig = tenantBackupHelper.getLogBackupConfig(param.getPrimaryTenantId()).orElse(null);
            ExceptionUtils.require(logConfig != null, ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET,
                    tenantId);
            // Only the strategy path puts a separate log config into the context; on the custom
            // path the single config serves both roles.
            BackupConfigContextUtils.putLogBackupConfig(context, logConfig);
        } else {
            // use custom backup config
            config.setUseCustomStorage(true);
        }
        // Serialized after the custom storage flag is set, so tasks reading BACKUP_CONFIG_JSON see
        // that flag.
        context.put(ContextKey.BACKUP_CONFIG_JSON, JsonUtils.unsafeToJsonString(config));
        // A given recovery delay also sets the LOG_BACKUP transport mode and a map from the
        // standby tenant id to the primary tenant id. The same flag turns on the
        // UpdateLogRestoreSourceTask step below.
        boolean configureRecoveryDelay = param.getRecoveryDelaySeconds() != null;
        if (configureRecoveryDelay) {
            context.put(ContextKey.RECOVERY_DELAY_SECONDS, param.getRecoveryDelaySeconds());
            context.put(ContextKey.LOG_TRANSPORT_MODE, LogTransportMode.LOG_BACKUP.name());
            context.put(ContextKey.TENANT_ID_RESTORE_TARGET_MAP_JSON,
                    JsonUtils.toJsonString(Map.of(tenantId, param.getPrimaryTenantId())));
        }
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        // Saved against the primary tenant id before the task is submitted; a later exception in
        // this method rolls it back with the transaction.
        tenantBackupHelper.saveLogBackupStorageInfo(param.getPrimaryTenantId(), logConfig);
        boolean enableArbitration = param.getEnableArbitration();
        // The log transport status check is added only for clusters whose version ObSdkUtils
        // reports as after 4.2.0.0.
        boolean after420 = ObSdkUtils.versionAfter(tenant.getObCluster().getObVersion(), "4.2.0.0");
        // TDE is enabled only when the standby context built by the helper already holds a TDE
        // method.
        boolean enableTde = context.contains(ContextKey.TENANT_TDE_METHOD);
        // The order matters: the resource pool exists before the restore, and the tenant must be
        // restored and accessible before continuous recovery and parameters are set. Arbitration
        // is enabled before it is awaited, and the status update comes last.
        TemplateBuilder templateBuilder = new TemplateBuilder()
                .name("Create log backup standby tenant")
                .andThen(new PrepareCreateTenantTask())
                .andThen(new CreateResourcePoolTask())
                .andThen(new RestoreStandbyTenantTask())
                .andThen(new WaitRestoreStandbyTenantSuccessTask())
                .andThen(new WaitObTenantAccessibleTask())
                .andThen(new SetContinuousRecoveryTask())
                .andThen(new UpdateLogRestoreSourceTask(), configureRecoveryDelay)
                .andThen(new CheckTenantLogTransportStatusTask(), after420)
                .andThen(new CreateTenantServiceNameTask(), StringUtils.isNotEmpty(param.getServiceName()))
                .andThen(new SyncTenantInfoTask())
                .andThen(new SyncTenantDataDiskQuotaTask())
                .andThen(new EnableTenantTdeTask(), ContextKey.ENABLE_TDE_TENANT_IDS, enableTde)
                .andThen(new SetObTenantParametersTask())
                .andThen(new SetUnknownTypeParamsTask())
                .andThen(new EnableTenantArbitrationTask(), enableArbitration)
                .andThen(new WaitTenantChangeArbitrationTask(), enableArbitration)
                .andThen(new UpdateTenantStatusTask());
        log.info("Success to build create standby tenant task");
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public TaskInstance switchoverObTenant(Long tenantId, SwitchoverObTenantParam param) {
        TemplateBuilder builder = new TemplateBuilder()
                .name("Switchover ob tenant for log backup mode");
        boolean startLogBackup = param.getStartLogBackup();
        Context context = tenantOperatorHelper.buildSwitchoverContext(tenantId, param, LogTransportMode.LOG_BACKUP);
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(param.getStandbyTenantId());
        // A null config means no custom config was given, so the standby's stored log backup
        // config is reused. A custom config instead has its log URL reformatted for the standby
        // tenant.
        BackupConfig backupConfig = BackupConfig.fromParam(param.getBackupConfig());
        if (backupConfig == null) {
            backupConfig = tenantBackupHelper.getLogBackupConfig(param.getStandbyTenantId()).orElse(null);
            ExceptionUtils.require(backupConfig != null, ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET,
                    tenantId);
        } else {
            backupConfig.setLogBackupUrl(BackupUtils.formatLogBackupUrl(backupConfig.getLogBackupUrl(), standby));
        }
        // Both paths mark the config as custom storage before it is serialized.
        backupConfig.setUseCustomStorage(true);
        String standbyLogBackupJson = JsonUtils.unsafeToJsonString(backupConfig);
        context.put(ContextKey.BACKUP_CONFIG_JSON, standbyLogBackupJson);
        // Records the standby as the tenant whose log backup is started by the
        // SetLogBackupDestTask and StartTenantLogBackupTask steps, which are added only under the
        // same flag.
        if (param.getStartLogBackup()) {
            context.put(ContextKey.START_LOG_BACKUP_TENANT_ID, standby.getId());
        }
        // Both tenants get the SWITCHOVER status inside the transaction, before the task is
        // submitted.
        tenantDaoManager.updateStatus(tenantId, TenantStatus.SWITCHOVER);
        tenantDaoManager.updateStatus(param.getStandbyTenantId(), TenantStatus.SWITCHOVER);
        // set LOG_BACKUP_DEST to target tenant only when startLogBackup is true
        builder.andThen(new PrepareSwitchoverTenantTask())
                .andThen(new SetLogBackupDestTask(), startLogBackup)
                .andThen(new StartTenantLogBackupTask(), startLogBackup)
                .andThen(new SwitchoverToStandbyTenantTask())
                .andThen(new WaitLogBackupFinishedTask())
                .andThen(new SwitchoverToPrimaryTenantTask())
                .andThen(new ResetLogRestoreSourceTask())
                .andThen(new UpdateLogRestoreSourceTask(),
                        ContextKey.TENANT_IDS)
                .andThen(new RestartTenantServiceNameIfStartedTask())
                .andThen(new SwitchoverUpdateTenantRoleTask())
                .andThen(new ResetSwitchoverTenantInfoTask());
        // WaitLogBackupFinishedTask sits between the demotion and the promotion. Restore sources
        // are reset and then re-pointed per the TENANT_IDS context key before the role update and
        // the final reset of switchover info.
        return taskInstanceManager.submitManualTask(builder.build(), context);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public TaskInstance modifyRestoreSource(Long tenantId, ModifyTenantLogRestoreSourceParam param) {
        // Map.of throws NullPointerException for a null source tenant id, which happens before the
        // status change below.
        Map<Long, Long> restoreTenantMap = Map.of(tenantId, param.getSourceTenantId());

        Context context = new Context();
        context.put(ContextKey.TENANT_ID, tenantId);
        context.put(ContextKey.BACKUP_CONFIG_JSON, JsonUtils.unsafeToJsonString(param.getBackupConfig()));
        // Read by the final status step, which returns the tenant from OPERATING to NORMAL.
        context.put(ContextKey.TARGET_TENANT_STATUS, TenantStatus.NORMAL.name());
        context.put(ContextKey.TENANT_ID_RESTORE_TARGET_MAP_JSON, JsonUtils.toJsonString(restoreTenantMap));
        // The transport mode comes from the caller and is not forced to LOG_BACKUP here; a null
        // mode throws before any status change.
        context.put(ContextKey.LOG_TRANSPORT_MODE, param.getLogTransportMode().name());
        // Recovery delay is optional; when it is absent the key is simply not set.
        if (param.getRecoveryDelaySeconds() != null) {
            context.put(ContextKey.RECOVERY_DELAY_SECONDS, param.getRecoveryDelaySeconds());
        }

        // The tenant is marked OPERATING before submission and stays so until
        // UpdateTenantStatusTask runs.
        tenantDaoManager.updateStatus(tenantId, TenantStatus.OPERATING);
        TemplateBuilder builder = new TemplateBuilder()
                .name("Modify standby tenant log restore source")
                .andThen(new PrepareOperateTenantTask())
                .andThen(new UpdateLogRestoreSourceTask())
                .andThen(new UpdateTenantStatusTask());
        return taskInstanceManager.submitManualTask(builder.build(), context);
    }
}
