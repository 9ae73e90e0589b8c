/*
 * Builds and submits task flows for standby tenants that replicate from a primary over network log
 * transport: creating a standby, swapping roles between a primary and its standby, and changing a
 * standby's log restore source. Each public method fills a Context with keys that later tasks
 * read, and may first change tenant status in the metadata store. It then chains tasks in a
 * TemplateBuilder, with some tasks gated by boolean flags, and submits the chain as a manual task
 * instance. Private helpers check or apply a user-supplied STANDBYRO password and collect the
 * related tenants whose restore source must follow it.
 */
package com.veldevel.ocp.obops.internal.tenant.component;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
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
import com.veldevel.ocp.obops.internal.tenant.task.SwitchoverToPrimaryTenantTask;
import com.veldevel.ocp.obops.internal.tenant.task.SwitchoverUpdateTenantRoleTask;
import com.veldevel.ocp.obops.internal.tenant.task.UpdateLogRestoreSourceTask;
import com.veldevel.ocp.obops.internal.tenant.task.WaitRelationTenantsAccessibleTask;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.param.ModifyTenantLogRestoreSourceParam;
import com.veldevel.ocp.obops.tenant.param.SwitchoverObTenantParam;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.business.mc.operation.ob.EnableTenantTdeTask;
import com.veldevel.ocp.service.task.business.tenant.ChangeLogRestoreSourceToNetworkTask;
import com.veldevel.ocp.service.task.business.tenant.CheckPrimaryTenantLogBackupTask;
import com.veldevel.ocp.service.task.business.tenant.CheckTenantLogTransportStatusTask;
import com.veldevel.ocp.service.task.business.tenant.CreateResourcePoolTask;
import com.veldevel.ocp.service.task.business.tenant.CreateStandbyTenantTask;
import com.veldevel.ocp.service.task.business.tenant.CreateStandbyTenantUserTask;
import com.veldevel.ocp.service.task.business.tenant.CreateTenantServiceNameTask;
import com.veldevel.ocp.service.task.business.tenant.EnableTenantArbitrationTask;
import com.veldevel.ocp.service.task.business.tenant.ModifyStandbyRecoveryDelayTask;
import com.veldevel.ocp.service.task.business.tenant.ModifyTenantSyncDestTask;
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
import com.veldevel.ocp.service.task.business.tenant.WaitObTenantAccessibleTask;
import com.veldevel.ocp.service.task.business.tenant.WaitRestoreStandbyTenantSuccessTask;
import com.veldevel.ocp.service.task.business.tenant.WaitTenantChangeArbitrationTask;
import com.veldevel.ocp.service.task.util.BackupConfigContextUtils;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Network-transport implementation of StandbyTenantOperator; its three public methods run in a
 * transaction that rolls back on any exception.
 */
@Slf4j
@Component
public class NetworkStandbyTenantOperator implements StandbyTenantOperator {

    @Resource
    private TaskInstanceManager taskInstanceManager;
    @Resource
    private TenantDaoManager tenantDaoManager;
    @Resource
    private TenantOperatorHelperImpl tenantOperatorHelper;
    /**
     * Supplies the backup and log backup configs from the primary's backup strategy and records
     * log backup storage info; used only when the standby is restored rather than created
     * directly.
     */
    @Resource
    private TenantBackupHelper tenantBackupHelper;
    @Resource
    private ObAccessorFactory obAccessorFactory;
    @Resource
    private CredentialService credentialService;
    /**
     * Creates per-cluster tenant operators that read live protection mode and protection level
     * from the database, not from stored entities.
     */
    @Resource
    private SystemObOperatorFactory systemObOperatorFactory;

    /**
     * Chooses one of two creation paths. Direct creation needs no backup config, no restore
     * request and complete primary logs. Otherwise the standby is restored from backup and then
     * switched to network log restore.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public TaskInstance createStandbyTenant(Long clusterId, Long tenantId, CreateStandbyTenantParam param) {
        log.info("Begin to create standby tenant with network, cluster:{}, name:{}", clusterId, param.getName());
        // Keys checked later, such as SYNCHRONOUS_STANDBY_TENANT_ID and TENANT_TDE_METHOD, can
        // come from this context or from the STANDBYRO password step below.
        Context context = tenantOperatorHelper.buildCreateStandbyContext(clusterId, tenantId, param);
        ObTenantEntity primary = tenantDaoManager.nullSafeGetTenant(param.getPrimaryTenantId());

        // A null delay skips both delay tasks. A delay of 0 still runs
        // ModifyStandbyRecoveryDelayTask but skips CheckPrimaryTenantLogBackupTask, which needs a
        // value above 0; a delay of 300 runs both.
        boolean configureRecoveryDelay = param.getRecoveryDelaySeconds() != null;
        if (configureRecoveryDelay) {
            context.put(ContextKey.RECOVERY_DELAY_SECONDS, param.getRecoveryDelaySeconds());
        }
        boolean enableArbitration = param.getEnableArbitration();
        boolean directlyCreate = false;
        BackupConfig config = BackupConfig.fromParam(param.getBackupConfig());
        // Boolean.TRUE.equals treats a null answer as incomplete logs, which rules out direct
        // creation.
        boolean logComplete = Boolean.TRUE.equals(tenantOperatorHelper.isTenantLogComplete(primary));
        // Forcing direct creation is rejected, naming the primary, unless all three
        // direct-creation conditions hold; it never silently falls back to restore.
        if (param.forceDirectlyCreateNetworkStandby()) {
            ExceptionUtils.require(
                            config == null && !param.restoreNetworkStandby() && logComplete,
                            ErrorCodes.OB_STANDBY_TENANT_NETWORK_DIRECT_CREATE_NOT_SUPPORTED,
                            primary.getName());
        }
        // A user-supplied config serves both as restore config and as log backup storage; the
        // strategy path below replaces logConfig with a separate lookup.
        BackupConfig logConfig = config;
        // Cases: config null, no restore requested, logs complete gives direct creation. Config
        // null with a restore request or incomplete logs means both configs must be found from the
        // primary's strategy, or the call fails. Config given is never direct.
        if (config == null) {
            directlyCreate = !param.restoreNetworkStandby() && logComplete;
            if (!directlyCreate) {
                config = tenantBackupHelper.getBackupConfigFromStrategy(param.getPrimaryTenantId()).orElse(null);
                ExceptionUtils.require(config != null,
                        ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET, tenantId);
                logConfig = tenantBackupHelper.getLogBackupConfig(param.getPrimaryTenantId()).orElse(null);
                ExceptionUtils.require(logConfig != null,
                        ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET, tenantId);
                BackupConfigContextUtils.putLogBackupConfig(context, logConfig);
            }
        } else {
            // Only a config passed in by the caller is flagged as custom storage before it is
            // serialized.
            config.setUseCustomStorage(true);
        }
        // Only the restore path needs BACKUP_CONFIG_JSON and saves the primary's log backup
        // storage info; direct creation leaves both untouched.
        if (!directlyCreate) {
            context.put(ContextKey.BACKUP_CONFIG_JSON, JsonUtils.unsafeToJsonString(config));
            tenantBackupHelper.saveLogBackupStorageInfo(param.getPrimaryTenantId(), logConfig);
        }
        // An empty or null password skips the STANDBYRO step entirely, so no readonly credentials
        // or restore-source map are added.
        if (StringUtils.isNotEmpty(param.getStandbyROPassword())) {
            buildCustomStandbyROPasswordContext(tenantId, primary, param.getStandbyROPassword(), context);
        }

        // Read after the password step because that step may add SYNCHRONOUS_STANDBY_TENANT_ID
        // when the root primary is in strong sync.
        boolean modifySyncDest = context.contains(ContextKey.SYNCHRONOUS_STANDBY_TENANT_ID);
        boolean enableTde = context.contains(ContextKey.TENANT_TDE_METHOD);
        TemplateBuilder templateBuilder = new TemplateBuilder().name("Create network standby tenant");
        // Exactly one of CreateStandbyTenantTask or the RestoreStandbyTenantTask and
        // WaitRestoreStandbyTenantSuccessTask pair runs, since both are gated on directlyCreate.
        // UpdateLogRestoreSourceTask runs only when the password step produced a restore target
        // map, keyed by TENANT_IDS. Arbitration is enabled and then awaited, and the status update
        // comes last.
        templateBuilder
                .andThen(new PrepareCreateTenantTask())
                .andThen(new CreateResourcePoolTask())
                .andThen(new CreateStandbyTenantUserTask())
                .andThen(new WaitRelationTenantsAccessibleTask())
                .andThen(new UpdateLogRestoreSourceTask(), ContextKey.TENANT_IDS,
                        context.contains(ContextKey.TENANT_ID_RESTORE_TARGET_MAP_JSON))
                .andThen(new ModifyTenantSyncDestTask(), modifySyncDest)
                .andThen(new CreateStandbyTenantTask(), directlyCreate)
                .andThen(new RestoreStandbyTenantTask(), !directlyCreate)
                .andThen(new WaitRestoreStandbyTenantSuccessTask(), !directlyCreate)
                .andThen(new WaitObTenantAccessibleTask())
                .andThen(new SetContinuousRecoveryTask())
                .andThen(new ChangeLogRestoreSourceToNetworkTask(), !directlyCreate)
                .andThen(new CheckPrimaryTenantLogBackupTask(),
                        configureRecoveryDelay && param.getRecoveryDelaySeconds() > 0)
                .andThen(new ModifyStandbyRecoveryDelayTask(), configureRecoveryDelay)
                .andThen(new CheckTenantLogTransportStatusTask())
                .andThen(new CreateTenantServiceNameTask(), StringUtils.isNotEmpty(param.getServiceName()))
                .andThen(new SyncTenantInfoTask())
                .andThen(new SyncTenantDataDiskQuotaTask())
                .andThen(new EnableTenantTdeTask(), ContextKey.ENABLE_TDE_TENANT_IDS, enableTde)
                .andThen(new SetObTenantParametersTask()) // 最好在这个位置统一设置参数
                .andThen(new SetUnknownTypeParamsTask())
                .andThen(new EnableTenantArbitrationTask(), enableArbitration)
                .andThen(new WaitTenantChangeArbitrationTask(), enableArbitration)
                .andThen(new UpdateTenantStatusTask());

        log.info("Success to build create standby tenant task");
        // Returns the submitted instance; the tasks run later against the context filled above.
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Reads live protection modes to decide whether the sync destination must be changed during
     * the role swap, then marks both tenants SWITCHOVER and submits the swap flow.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public TaskInstance switchoverObTenant(Long tenantId, SwitchoverObTenantParam param) {
        TemplateBuilder builder = new TemplateBuilder().name("Switchover ob tenant for network mode");
        // The context is built for NETWORK transport; the strong-sync keys below are added on top
        // of it.
        Context context = tenantOperatorHelper.buildSwitchoverContext(tenantId, param, LogTransportMode.NETWORK);

        // 如果主库是最大保护模式或最大可用模式
        // 处理最大可用模式主备角色切换的保护模式问题
        boolean inStrongSync = false;
        ObTenantEntity primary = tenantDaoManager.nullSafeGetTenant(tenantId);
        TenantOperator primaryTenantOperator = systemObOperatorFactory.createTenantOperator(primary.getClusterId());
        ObTenant primaryObTenant = primaryTenantOperator.getTenant(primary.getObTenantId());
        // A null protection mode counts as not strong sync, which leaves ModifyTenantSyncDestTask
        // out of the flow.
        if (primaryObTenant.getProtectionMode() != null && primaryObTenant.getProtectionMode().isInStrongSync()) {
            inStrongSync = true;
            // The standby is queried on its own cluster, which may differ from the primary's.
            ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(param.getStandbyTenantId());
            TenantOperator standbyTenantOperator = systemObOperatorFactory.createTenantOperator(standby.getClusterId());
            ObTenant standbyObTenant = standbyTenantOperator.getTenant(standby.getObTenantId());
            // If both are in strong sync, the primary's current mode is kept as the target. If
            // only the primary is, the target drops to MAXIMUM_PERFORMANCE, because the old
            // standby is not synchronous.
            if (standbyObTenant.getProtectionMode() != null && standbyObTenant.getProtectionMode().isInStrongSync()) {
                context.put(ContextKey.TARGET_PROTECTION_MODE, primaryObTenant.getProtectionMode().getValue());
            } else {
                context.put(ContextKey.TARGET_PROTECTION_MODE, TenantProtectionMode.MAXIMUM_PERFORMANCE.getValue());
            }
            // These two keys are set only in the strong-sync case, which is also the only case
            // where ModifyTenantSyncDestTask runs.
            context.put(ContextKey.PRIMARY_TENANT_ID, tenantId);
            context.put(ContextKey.SYNCHRONOUS_STANDBY_TENANT_ID, param.getStandbyTenantId());
        }

        // 老主 切换前
        tenantDaoManager.updateStatus(tenantId, TenantStatus.SWITCHOVER);
        // 老备 切换前
        tenantDaoManager.updateStatus(param.getStandbyTenantId(), TenantStatus.SWITCHOVER);

        // 老主清日志归档和自动角色切换, 老备取消日志恢复, 新备更新日志源
        builder
                .andThen(new PrepareSwitchoverTenantTask())
                .andThen(new CreateStandbyTenantUserTask())
                .andThen(new WaitRelationTenantsAccessibleTask())
                .andThen(new SwitchoverToStandbyTenantTask())
                .andThen(new UpdateLogRestoreSourceTask(), ContextKey.TENANT_IDS) // 前序tasks已将主改备、备改主
                // 新主 切换为主租户, 保护模式不为最大可用
                .andThen(new ModifyTenantSyncDestTask(), inStrongSync) // 最大可用模式调此方法会将主库模式改为最大性能，保护等级改成asyn
                // 新主 取消日志恢复源; 新主角色改为PRIMARY
                .andThen(new SwitchoverToPrimaryTenantTask())
                // 新备 更新日志恢复源为新主优先; 新备角色改为STANDBY
                .andThen(new ResetLogRestoreSourceTask())
                // 新主 在访问方式改变时更新租户服务名; 以及主备角色切换
                .andThen(new RestartTenantServiceNameIfStartedTask())
                .andThen(new SwitchoverUpdateTenantRoleTask())
                .andThen(new ResetSwitchoverTenantInfoTask());
        // Both tenants were set to SWITCHOVER before submission. The method's transaction rolls
        // back on any exception, including one thrown by submission.
        return taskInstanceManager.submitManualTask(builder.build(), context);
    }

    /**
     * Unlike the other flows, this one builds its context from scratch: one tenant, one new
     * source, and a final NORMAL status.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public TaskInstance modifyRestoreSource(Long tenantId, ModifyTenantLogRestoreSourceParam param) {
        // Map.of rejects null keys and values, so a null source tenant id fails here before any
        // status change.
        Map<Long, Long> restoreTenantMap = Map.of(tenantId, param.getSourceTenantId());
        Context context = new Context();
        context.put(ContextKey.TENANT_ID, tenantId);
        // Only a positive delay asks for a check of the primary's log backup, matching the rule in
        // createStandbyTenant; a delay of 0 or null skips it.
        boolean checkLogBackup = param.getRecoveryDelaySeconds() != null
                && param.getRecoveryDelaySeconds() > 0;
        if (checkLogBackup) {
            context.put(ContextKey.PRIMARY_TENANT_ID, param.getSourceTenantId());
        }
        context.put(ContextKey.TARGET_TENANT_STATUS, TenantStatus.NORMAL.name());
        context.put(ContextKey.TENANT_ID_RESTORE_TARGET_MAP_JSON, JsonUtils.toJsonString(restoreTenantMap));
        // The transport mode comes from the caller, so this flow is not limited to NETWORK.
        context.put(ContextKey.LOG_TRANSPORT_MODE, param.getLogTransportMode().name());
        if (param.getRecoveryDelaySeconds() != null) {
            context.put(ContextKey.RECOVERY_DELAY_SECONDS, param.getRecoveryDelaySeconds());
        }
        // OPERATING is set before submission; UpdateTenantStatusTask at the end of the flow sets
        // the TARGET_TENANT_STATUS of NORMAL.
        tenantDaoManager.updateStatus(tenantId, TenantStatus.OPERATING);
        TemplateBuilder builder = new TemplateBuilder().name("Modify standby tenant log restore source")
                .andThen(new PrepareOperateTenantTask())
                .andThen(new CreateStandbyTenantUserTask())
                .andThen(new WaitRelationTenantsAccessibleTask())
                .andThen(new CheckPrimaryTenantLogBackupTask(), checkLogBackup)
                .andThen(new UpdateLogRestoreSourceTask())
                .andThen(new UpdateTenantStatusTask());
        // The chain runs the log backup check before UpdateLogRestoreSourceTask, so a failing
        // check stops the flow before the source changes.
        return taskInstanceManager.submitManualTask(builder.build(), context);
    }

    /**
     * Opens an accessor on the primary as STANDBYRO to test the password. Any exception counts as
     * a wrong password, and the context is then set up to apply it to related tenants.
     */
    private void buildCustomStandbyROPasswordContext(Long tenantId, ObTenantEntity primary, String standbyROPassword,
                                                     Context context) {
        boolean correctPassword = false;
        try {
            // Used only as a connection check; the returned accessor is discarded.
            obAccessorFactory.createObAccessor(primary.getId(), "STANDBYRO", standbyROPassword);
            correctPassword = true;
        } catch (Exception ex) {
            log.info("StandbyRO password input by user is not correct, will modify StandbyRO password to it");
        }

        // A working password needs no context changes. It is only stored as a credential on the
        // root primary, or on the primary itself when no root is found.
        if (correctPassword) {
            // if the password is correct, not need to update sub primary tenant
            log.info("Create or replace correct STANDBYRO password to vault");
            ObTenantEntity rootPrimary = tenantDaoManager.findRootPrimaryTenant(primary.getId()).orElse(primary);
            createStandbyROCredential(rootPrimary, standbyROPassword);
            return;
        }
        // From here the password is treated as new. These keys give later tasks the STANDBYRO name
        // and password and force network transport mode.
        context.put(ContextKey.LOG_TRANSPORT_MODE, LogTransportMode.NETWORK.name());
        context.put(ContextKey.STANDBY_TENANT_READONLY_USERNAME, "STANDBYRO");
        context.put(ContextKey.STANDBY_TENANT_READONLY_PASSWORD, standbyROPassword);

        // the password is not correct, need to find sub primary tenants and update relative credential
        // TODO we can update standbyROPassword of these tenants after updateLogRestoreSource task
        // ensure primary and sub primary restore sources are network.
        List<ObTenantEntity> changeRestoreSourceTenants = buildChangeRestoreSourceTenants(tenantId, primary);
        // The restore target map maps each tenant to its own primary. For example, tenants 7
        // (primary 3) and 9 (primary 7) give TENANT_IDS [7, 9] and {7:3, 9:7}. The map's presence
        // enables UpdateLogRestoreSourceTask in the create flow.
        if (CollectionUtils.isNotEmpty(changeRestoreSourceTenants)) {
            context.putLongList(ContextKey.TENANT_IDS,
                    changeRestoreSourceTenants.stream().map(ObTenantEntity::getId).toList());
            Map<Long, Long> restoreSourceMap = changeRestoreSourceTenants.stream()
                    .collect(Collectors.toMap(ObTenantEntity::getId, t -> t.getPrimaryTenant().getId()));
            context.put(ContextKey.TENANT_ID_RESTORE_TARGET_MAP_JSON, JsonUtils.toJsonString(restoreSourceMap));
        }

        // if primary is in strong sync, and forbind custom standby ro password, need to check standby
        // protection level
        ObTenantEntity rootPrimary = tenantDaoManager.findRootPrimaryTenant(primary.getId()).orElse(primary);
        // A root that is itself in the STANDBY role skips the strong-sync lookup.
        if (rootPrimary.getRole().equals(TenantRole.STANDBY)) {
            return;
        }
        // The root primary's live protection level decides whether a synchronous standby must be
        // named for the create flow.
        TenantOperator tenantOperator = systemObOperatorFactory.createTenantOperator(rootPrimary.getClusterId());
        ObTenant tenant = tenantOperator.getTenant(rootPrimary.getObTenantId());
        if (tenant.getProtectionLevel() != null &&
                tenant.getProtectionLevel().isInStrongSync()) {
            List<ObTenantEntity> standbyTenants = tenantDaoManager.listStandbyTenants(rootPrimary.getId());
            // Each standby is queried on its own cluster; findFirst stops at the first one in
            // strong sync.
            ObTenantEntity strongSyncTenant = standbyTenants.stream().filter(standby -> {
                TenantOperator operator = systemObOperatorFactory.createTenantOperator(standby.getClusterId());
                ObTenant standbyTenant = operator.getTenant(standby.getObTenantId());
                return standbyTenant.getProtectionLevel() != null && standbyTenant.getProtectionLevel().isInStrongSync();
            }).findFirst().orElse(null);
            // Fails, naming the root primary, when it is in strong sync but no standby is.
            // Otherwise the standby's id enables ModifyTenantSyncDestTask.
            ExceptionUtils.require(strongSyncTenant != null,
                    ErrorCodes.OB_STANDBY_STRONG_SYNC_STANDBY_TENANT_NOT_FOUND, rootPrimary.getName());
            context.put(ContextKey.SYNCHRONOUS_STANDBY_TENANT_ID, strongSyncTenant.getId());
            return;
        }
    }

    /**
     * Keeps tenants in the same standby relation that have a primary, use NETWORK transport, and
     * are not tenantId. Primaries without a primary and tenants restoring from archives are left
     * out.
     */
    private List<ObTenantEntity> buildChangeRestoreSourceTenants(Long tenantId, ObTenantEntity primary) {
        List<ObTenantEntity> tenants = tenantDaoManager.listAllTenantsInSameStandbyRelation(primary.getId());
        return tenants.stream().filter(t -> t.getPrimaryTenant() != null && !t.getId().equals(tenantId) &&
                t.getLogTransportMode() == LogTransportMode.NETWORK).toList();
    }

    /**
     * Stores STANDBYRO credentials for the given tenant under a random UUID name with validation
     * off; createOrReplaceCredential lets a repeat call overwrite the earlier credential.
     */
    private void createStandbyROCredential(ObTenantEntity tenant, String password) {
        log.info("Begin to create STANDBYRO user credential for tenant:{}", tenant.getName());
        CreateCredentialParam param = new CreateCredentialParam();
        param.setName(UUID.randomUUID().toString());
        param.setValidate(false);
        param.setTargetType(AccessTargetType.OB);
        param.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder()
                .tenantId(tenant.getId())
                .clusterId(tenant.getClusterId())
                .tenantName(tenant.getName())
                .clusterName(tenant.getObCluster().getName())
                .username("STANDBYRO")
                .password(password)
                .build());
        credentialService.createOrReplaceCredential(param);
        log.info("Success to create STANDBYRO credential for tenant:{}", tenant.getName());
    }

}
