/*
 * Runs primary/standby operations for database tenants: checking a primary before a standby is
 * created, testing backup storage, creating standbys, starting log and full backups, changing a
 * standby's log restore source, recovery delay or protection mode, switchover, failover,
 * disconnect, and listing tenant relations. Most mutating methods first check the tenant and
 * cluster records from tenantDaoManager and the live tenant state from a TenantOperator. They then
 * set the tenant status, build a TemplateBuilder chain and submit it through taskInstanceManager
 * with a Context that carries ids and settings, so the real work runs later as tasks. Work that
 * depends on the log transport mode goes to StandbyTenantOperator.getOperator. Read-only methods
 * build TenantInfo lists and enrich them through tenantOperatorHelper.
 */
package com.veldevel.ocp.obops.internal.tenant;

import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_ILLEGAL_ARGUMENT;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_STANDBY_MODIFY_PROTECTION_LOG_TRANSPORT_MODE_NOT_SUPPORT;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_STANDBY_NOT_PRIMARY_STANDBY_RELATION;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_STANDBY_TENANT_SYNC_DELAY_TIME_OVER_LIMITED;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_STANDBY_WRITE_LOG_HEALTH_CHECK_INTERVAL_INVALID;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_STANDBY_WRITE_LOG_TIMEOUT_SECONDS_OUT_OF_RANGE;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_TENANT_NAME_EXIST;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_TENANT_STATUS_NOT_NORMAL;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OB_TENANT_STILL_HAVE_STANDBY_TENANT;
import static com.veldevel.ocp.core.task.common.ContextKey.CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.RESET_LOG_RESTORE_SOURCE_TENANT_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.TENANT_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.TENANT_NAME;
import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.executor.internal.util.JsonUtils.unsafeToJsonString;
import static com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils.versionSupportProtectionMode;
import static com.veldevel.ocp.obops.cluster.helper.ClusterValidateUtils.validateClusterStatusEquals;
import static com.veldevel.ocp.obops.cluster.helper.ClusterValidateUtils.validateClusterVersionAfter;
import static com.veldevel.ocp.obops.tenant.util.TenantValidateUtils.validateAndNormalizeRecoveryDelayForCreate;
import static com.veldevel.ocp.obops.tenant.util.TenantValidateUtils.validateTenantStatusEquals;
import static com.veldevel.ocp.obops.tenant.util.TenantValidateUtils.versionSupportServiceName;
import static com.veldevel.ocp.obops.util.BackupUtils.formatLogBackupUrl;
import static com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode.NETWORK;
import static com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode.UNKNOWN;
import static com.veldevel.ocp.obsdk.util.ObSdkUtils.versionAfter;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.common.CommonCheckResult.CheckErrorItem;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseOption;
import com.veldevel.ocp.core.constant.ob.tenant.TenantRestoreStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.metadb.repo.iam.IdentifiersSet;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.AuthorizationFacade;
import com.veldevel.ocp.core.security.AuthorizationHelper;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.internal.util.JsonUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.McObTenantOperationAdapter;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.helper.ClusterValidateUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.util.TenantMapper;
import com.veldevel.ocp.obops.helper.ServiceNameChecker;
import com.veldevel.ocp.obops.internal.parameter.TenantParameterServiceImpl;
import com.veldevel.ocp.obops.internal.tenant.component.StandbyTenantOperator;
import com.veldevel.ocp.obops.internal.tenant.component.TenantBackupHelper;
import com.veldevel.ocp.obops.internal.tenant.component.TenantBackupHelper.BackupStorageConfigSnapshot;
import com.veldevel.ocp.obops.internal.tenant.component.TenantOperatorHelperImpl;
import com.veldevel.ocp.obops.internal.tenant.helper.ObTenantOperationCheckerImpl;
import com.veldevel.ocp.obops.internal.tenant.helper.StandbyRecoveryDelayHelper;
import com.veldevel.ocp.obops.internal.tenant.task.FailoverToPrimaryTenantTask;
import com.veldevel.ocp.obops.internal.tenant.task.PrepareAlterTenantTask;
import com.veldevel.ocp.obops.internal.tenant.task.ResetLogRestoreSourceTask;
import com.veldevel.ocp.obops.internal.tenant.task.SetLogBackupDestTask;
import com.veldevel.ocp.obops.internal.tenant.task.StartTenantLogBackupTask;
import com.veldevel.ocp.obops.internal.tenant.task.UpdatePrimaryTenantInfoTask;
import com.veldevel.ocp.obops.internal.tenant.task.UpgradeTenantDataVersionTask;
import com.veldevel.ocp.obops.internal.tenant.task.WaitRelationTenantsAccessibleTask;
import com.veldevel.ocp.obops.tenant.BackupStorageChecker;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.TenantStandbyService;
import com.veldevel.ocp.obops.tenant.constants.StandbyROUserStatus;
import com.veldevel.ocp.obops.tenant.event.CreateStandbyTenantEvent;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.BackupStorageDisplayInfo;
import com.veldevel.ocp.obops.tenant.model.BackupStorageInfo;
import com.veldevel.ocp.obops.tenant.model.BasicTenant;
import com.veldevel.ocp.obops.tenant.model.CheckPrimaryTenantResult;
import com.veldevel.ocp.obops.tenant.model.LogBackupInfo;
import com.veldevel.ocp.obops.tenant.model.ModifyTenantLogSourcePreCheckResult;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult.PreCheckResult;
import com.veldevel.ocp.obops.tenant.model.SwitchoverPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obops.tenant.param.BackupConfigParam;
import com.veldevel.ocp.obops.tenant.param.BatchFailoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.BatchSwitchoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.CheckPrimaryTenantInfoParam;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.param.CreateTenantParam;
import com.veldevel.ocp.obops.tenant.param.FailoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.ModifyProtectionModeParam;
import com.veldevel.ocp.obops.tenant.param.ModifyStandbyRecoveryDelayParam;
import com.veldevel.ocp.obops.tenant.param.ModifyTenantLogRestoreSourceParam;
import com.veldevel.ocp.obops.tenant.param.SwitchoverObTenantParam;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageConfigResult;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageParam;
import com.veldevel.ocp.obops.tenant.param.TestLogBackupStorageParam;
import com.veldevel.ocp.obops.tenant.util.StandbyRecoveryDelayUtils;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import com.veldevel.ocp.obsdk.accessor.user.model.ObUser;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.RestoreDataMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantType;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.helper.JvmEnvServiceHelper;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.business.mc.operation.ob.McDeleteTenantServiceNameTask;
import com.veldevel.ocp.service.task.business.mc.operation.ob.McInvalidTenantServiceNameTask;
import com.veldevel.ocp.service.task.business.tenant.CheckPrimaryTenantLogBackupTask;
import com.veldevel.ocp.service.task.business.tenant.CreateStandbyTenantUserTask;
import com.veldevel.ocp.service.task.business.tenant.CreateTenantServiceNameTask;
import com.veldevel.ocp.service.task.business.tenant.DeleteTenantServiceNameTask;
import com.veldevel.ocp.service.task.business.tenant.InvalidTenantServiceNameTask;
import com.veldevel.ocp.service.task.business.tenant.ModifyStandbyRecoveryDelayTask;
import com.veldevel.ocp.service.task.business.tenant.ModifyTenantProtectionModeTask;
import com.veldevel.ocp.service.task.business.tenant.ModifyTenantSyncDestTask;
import com.veldevel.ocp.service.task.business.tenant.PrepareOperateTenantTask;
import com.veldevel.ocp.service.task.business.tenant.ResetTenantSyncDestTask;
import com.veldevel.ocp.service.task.business.tenant.UpdateTenantStatusTask;
import com.veldevel.ocp.service.task.business.tenant.WaitLogBackupFinishedTask;

import jakarta.annotation.Resource;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps no mutable state beyond its injected collaborators, so public calls do not depend on each
 * other's order. Every method looks up the tenants and clusters it needs again from its id
 * arguments.
 */
@Slf4j
@Service
public class TenantStandbyServiceImpl implements TenantStandbyService {

    @Resource
    private TenantDaoManager tenantDaoManager;
    @Resource
    private TaskInstanceManager taskInstanceManager;
    @Resource
    private UserObOperatorFactory obOperatorFactory;
    @Resource
    private ResourcePoolService resourcePoolService;
    @Resource
    private ClusterDaoManager clusterDaoManager;
    @Resource
    private ObAccessorFactory obAccessorFactory;
    @Resource
    private TenantOperatorHelperImpl tenantOperatorHelper;
    @Resource
    private TenantBackupHelper tenantBackupHelper;
    @Resource
    private CredentialService credentialService;
    @Resource
    private ObTenantOperationCheckerImpl obTenantOperationChecker;
    @Resource
    private TenantService tenantService;
    @Resource
    private AuthorizationFacade authorizationFacade;
    @Resource
    private ServiceNameChecker serviceNameChecker;
    @Resource
    private OcpClusterProperty ocpClusterProperty;
    @Resource
    private McObTenantOperationAdapter mcObTenantOperationAdapter;
    @Resource
    private ApplicationEventPublisher applicationEventPublisher;
    @Resource
    private TenantParameterServiceImpl tenantParameterService;
    @Resource
    private ClusterService clusterService;
    @Resource
    private I18nService i18nService;
    @Resource
    private ResourceFilterHelper resourceFilterHelper;
    @Resource
    private ObJvmEnvConfigRepository obJvmEnvConfigRepository;
    /**
     * Supplies the limits used by modifyProtectionModePreCheck: the standby sync delay threshold,
     * the write-standby-log timeout and the health check interval.
     */
    @Autowired
    private PropertyManager propertyManager;
    /**
     * Resolves and validates recovery delay seconds, both for restore-source changes and for
     * modifyRecoveryDelay, and reports whether the primary's log backup is on.
     */
    @Resource
    private StandbyRecoveryDelayHelper standbyRecoveryDelayHelper;

    /**
     * Builds the readiness report shown before a standby of the given primary is created.
     * clusterId is not read; every check runs against the primary tenant's own cluster, which must
     * be newer than 4.2.0.0. A single TenantOperator for that cluster answers both the log-backup
     * question and the restorability question, so the live cluster is reached once for both.
     */
    @Override
    public CheckPrimaryTenantResult checkPrimaryTenantInfo(Long clusterId, CheckPrimaryTenantInfoParam param) {
        CheckPrimaryTenantResult result = new CheckPrimaryTenantResult();

        Long primaryTenantId = param.getPrimaryTenantId();

        resourceFilterHelper.validateResourcesAccessible("TENANT:READ", Collections.singletonList(primaryTenantId),
            id -> id);

        result.setTenantId(primaryTenantId);

        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(primaryTenantId);

        validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        TenantOperator tenantOperator = obOperatorFactory.createTenantOperator(tenantEntity.getClusterId());

        result.setLogBackupOn(isRunningLogBackup(tenantEntity, tenantOperator));
        // canRestoreTenant gets no explicit backup config here, so the helper falls back to
        // whatever config the tenant's backup strategy gives.
        try {
            result.setCanRestoreTenant(canRestoreTenant(tenantEntity, null, tenantOperator));
        } catch (OcpException ex) {
            // Only BACKUP_PARSER_INFO_ERROR is turned into canRestoreTenant=false with a warning;
            // any other OcpException, such as a connection failure, still aborts the whole check.
            if (ex.getErrorCode() != ErrorCodes.BACKUP_PARSER_INFO_ERROR) {
                throw ex;
            }
            result.setCanRestoreTenant(false);
            log.warn("Failed to parse backup capability of primary tenant {}", primaryTenantId, ex);
        }
        // This method opens no connection to the storage, so the flag is set to true without
        // testing; storage reachability is the job of testBackupStorageConfig.
        result.setCanVisitPrimaryBackupStorage(true);

        setTenantBackupStorageInfo(tenantEntity, result);

        result.setLogComplete(tenantOperatorHelper.isTenantLogComplete(tenantEntity));
        result.setResourcePoolList(resourcePoolService.listResourcePool(tenantEntity));
        result.setLocality(tenantEntity.getLocality());
        result.setLoadType(tenantEntity.getLoadType());
        // Looks up the STANDBYRO user on the primary and a matching credential; see
        // checkPrimaryTenantReadonlyUserStatus for the three possible outcomes.
        result.setStandbyROUserStatus(checkPrimaryTenantReadonlyUserStatus(tenantEntity));
        setJvmEnvConfigStatus(tenantEntity.getClusterId(), result);

        return result;
    }

    /**
     * Fills jvmEnvStatus only when the primary cluster has a JVM env config row. If the helper
     * returns null for the cluster's current status, the result keeps its default value instead of
     * being set to null.
     */
    private void setJvmEnvConfigStatus(Long primaryClusterId, CheckPrimaryTenantResult result) {
        Optional<ObJvmEnvConfigEntity> primaryJvmConfig = obJvmEnvConfigRepository.findByClusterId(primaryClusterId);
        if (primaryJvmConfig.isEmpty()) {
            return;
        }

        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(primaryClusterId);
        String jvmEnvStatus = JvmEnvServiceHelper.getJvmEnvStatus(primaryClusterId, clusterEntity.getStatus());
        if (jvmEnvStatus != null) {
            result.setJvmEnvStatus(jvmEnvStatus);
        }
    }

    /**
     * Tests whether the cluster given by clusterId can reach the backup storage a new standby
     * would restore from. A config in the request is tested as a single storage. Without one, the
     * primary's strategy snapshot is used, and an INDEPENDENT log storage is tested as a second
     * location. Backup completeness is only checked once visitability has passed.
     */
    @Override
    public TestBackupStorageConfigResult testBackupStorageConfig(Long clusterId, TestBackupStorageParam param) {
        Long primaryTenantId = param.getPrimaryTenantId();

        resourceFilterHelper.validateResourcesAccessible("TENANT:READ", Collections.singletonList(primaryTenantId),
            id -> id);

        BackupConfig backupConfig = BackupConfig.fromParam(param.getBackupConfig());

        // SAME_AS_DATA is the default, so a caller-supplied config always means one storage check.
        // Only a strategy snapshot in INDEPENDENT mode adds the second log-storage check below.
        LogStorageMode logStorageMode = LogStorageMode.SAME_AS_DATA;
        BackupConfig logBackupConfig = null;
        if (backupConfig == null) {
            // get from primary tenant's backup config
            BackupStorageConfigSnapshot storageConfig =
                tenantBackupHelper.getBackupStorageConfigFromStrategy(primaryTenantId).orElse(null);
            // Without a request config, the primary must have a backup strategy; otherwise the
            // call fails with LOG_BACKUP_CONFIG_NOT_SET and the primary's id.
            ExceptionUtils.require(storageConfig != null, ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET,
                primaryTenantId);
            backupConfig = storageConfig.getDataBackupConfig();
            logStorageMode = storageConfig.getLogStorageMode();
            if (logStorageMode == LogStorageMode.INDEPENDENT) {
                logBackupConfig = storageConfig.getLogBackupConfig();
                ExceptionUtils.require(logBackupConfig != null,
                    ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET,
                    primaryTenantId);
            }
        } else {
            // Marks the caller's config as custom storage, which tells it apart from a config
            // taken from the tenant's saved backup strategy.
            backupConfig.setUseCustomStorage(true);
        }

        BackupStorageType backupStorageType = backupConfig.getBackupStorageType();
        BackupStorageChecker checker = BackupStorageChecker.getChecker(backupStorageType);
        TestBackupStorageConfigResult result = new TestBackupStorageConfigResult(backupStorageType);
        checker.checkStorageVisitable(clusterId, backupConfig, result);
        // The log-storage check writes into the same result object as the data check, so problems
        // with both locations are reported together.
        if (logStorageMode == LogStorageMode.INDEPENDENT) {
            BackupStorageChecker.getChecker(logBackupConfig.getBackupStorageType())
                .checkStorageVisitable(clusterId, logBackupConfig, result);
        }

        // The completeness check runs against the data backup config only, and only when every
        // visitability check has left the result valid. Unreachable storage therefore never
        // reaches the slower completeness scan.
        if (result.getValid()) {
            checker.checkBackupCompletable(primaryTenantId, backupConfig, result, clusterId);
        }
        return result;
    }

    /**
     * Creates a standby of param's primary in the cluster given by clusterId. The order is: access
     * check on the primary, rejection of shared-storage clusters, the full precheck, then changes
     * to param, saving the standby entity, and submitting the operator's task. With rollbackFor
     * Exception, Spring undoes the saved entity if any later step throws, including task
     * submission.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance createStandbyTenant(Long clusterId, CreateStandbyTenantParam param) {
        log.info("Begin to create standby tenant of tenant:{}", param.getPrimaryTenantId());

        resourceFilterHelper.validateResourcesAccessible("TENANT:UPDATE",
            Collections.singletonList(param.getPrimaryTenantId()), id -> id);

        ObTenantEntity primary = tenantDaoManager.nullSafeGetTenant(param.getPrimaryTenantId());

        ObClusterEntity standbyCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        ObClusterEntity primaryCluster = primary.getObCluster();
        ClusterValidateUtils.validateNotSharedStorage(standbyCluster);
        ClusterValidateUtils.validateNotSharedStorage(primaryCluster);
        // Must run before param is changed below, because the precheck compares caller-supplied
        // values such as load type and parameters against the primary.
        preCheckForCreateStandbyTenant(clusterId, param);
        LogTransportMode logTransportMode = param.getLogTransportMode();

        // The standby always takes the primary's tenant mode, whatever the caller sent. The
        // super-user lookup below depends on that mode.
        param.setMode(primary.getMode());
        // An empty primary zone becomes "RANDOM" here, after the precheck, so
        // checkCreateTenantPrimaryZone only sees a caller-supplied zone.
        if (StringUtils.isEmpty(param.getPrimaryZone())) {
            param.setPrimaryZone("RANDOM");
        }

        // The full version is read from a live server of the standby cluster. It drives both
        // typing and fixing of the creation parameters, so the parameters match the binaries that
        // will run the standby.
        String obVersion = ClusterOperationUtils.getFullVersionFromObServer(standbyCluster).getFullVersion();
        tenantParameterService.setTypeForCreateTenantParameters(param.getParameters(), obVersion);
        tenantParameterService.fixCreateTenantParameters(obVersion, param.getParameters());
        // Fetches the stored password of the primary tenant's super user for its mode, using the
        // primary cluster and tenant names, and passes it to the creation task through param.
        String password = credentialService.acquireObPassword(primaryCluster.getName(), primary.getName(),
            primary.getMode().getSuperUser());
        param.setPrimaryRootPassword(password);
        ObTenantEntity tenant = tenantOperatorHelper.saveStandbyTenantInfo(param, standbyCluster, primary);
        // The transport mode picks the operator. The id of the just-saved entity ties the
        // submitted task to the metadata row.
        TaskInstance taskInstance = StandbyTenantOperator.getOperator(logTransportMode)
            .createStandbyTenant(clusterId, tenant.getId(), param);

        // The event carries the new standby entity and the primary's cluster and tenant names, so
        // listeners need no further lookups.
        applicationEventPublisher
            .publishEvent(new CreateStandbyTenantEvent(tenant, primaryCluster.getName(), primary.getName()));

        return taskInstance;
    }

    /**
     * Tests only whether the log backup storage can be reached from tenantId's cluster, which must
     * be newer than 4.2.0.0. Read permission on targetTenantId is only checked when no config is
     * supplied, because only then is that tenant's saved log config read. A supplied config is
     * flagged as custom and tested as given.
     */
    @Override
    public TestBackupStorageConfigResult testLogBackupStorageConfig(Long tenantId, TestLogBackupStorageParam param) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);

        validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");

        BackupConfig backupConfig = BackupConfig.fromParam(param.getBackupConfig());
        if (backupConfig == null) {
            resourceFilterHelper.validateResourcesAccessible("TENANT:READ",
                Collections.singletonList(param.getTargetTenantId()), id -> id);
            backupConfig = tenantBackupHelper.getLogBackupConfig(param.getTargetTenantId()).orElse(null);
            ExceptionUtils.require(backupConfig != null,
                ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET,
                param.getTargetTenantId());
        } else {
            backupConfig.setUseCustomStorage(true);
        }
        BackupStorageType backupStorageType = backupConfig.getBackupStorageType();
        TestBackupStorageConfigResult result = new TestBackupStorageConfigResult(backupStorageType);
        BackupStorageChecker.getChecker(backupStorageType).checkStorageVisitable(tenantEntity.getClusterId(),
            backupConfig, result);
        return result;
    }

    /**
     * Same as the three-argument form with waitUntilFinished false: the task chain does not wait
     * for the log backup to finish.
     */
    @Override
    public TaskInstance startLogBackup(Long tenantId, BackupConfigParam backupConfigParam) {
        return startLogBackup(tenantId, backupConfigParam, false);
    }

    /**
     * Starts archive-log backup for a NORMAL tenant on a cluster newer than 4.2.0.0. The
     * destination comes from the request or from the tenant's saved log backup config. The work
     * itself runs in the submitted task chain.
     */
    @Override
    public TaskInstance startLogBackup(Long tenantId, BackupConfigParam backupConfigParam,
        boolean waitUntilFinished) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);

        validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");

        validateTenantStatusEquals(tenantEntity, TenantStatus.NORMAL);

        log.info("Begin to start log backup for tenant {}", tenantEntity.getName());

        BackupConfig backupConfig = BackupConfig.fromParam(backupConfigParam);
        if (backupConfig == null) {
            backupConfig = tenantBackupHelper.getLogBackupConfig(tenantId).orElse(null);
            ExceptionUtils.require(backupConfig != null, ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET,
                tenantId);
        } else {
            // A custom config must name a log URL. formatLogBackupUrl then rewrites that URL for
            // this tenant before it goes into the context as JSON.
            ExceptionUtils.require(StringUtils.isNotEmpty(backupConfig.getLogBackupUrl()),
                COMMON_ILLEGAL_ARGUMENT, "logBackupUrl");
            backupConfig.setUseCustomStorage(true);
            backupConfig.setLogBackupUrl(formatLogBackupUrl(backupConfig.getLogBackupUrl(), tenantEntity));
        }

        Context context = new Context();
        context.put(ContextKey.TENANT_ID, tenantId);
        // The same id goes in under TENANT_ID and START_LOG_BACKUP_TENANT_ID; the tasks in the
        // chain read these keys.
        context.put(ContextKey.START_LOG_BACKUP_TENANT_ID, tenantId);
        context.put(ContextKey.BACKUP_CONFIG_JSON, unsafeToJsonString(backupConfig));
        context.put(ContextKey.CLUSTER_ID, tenantEntity.getClusterId());
        // PRIMARY_TENANT_ID is added only when waiting. That matches the conditional
        // WaitLogBackupFinishedTask, which is added to the chain under the same flag.
        if (waitUntilFinished) {
            context.put(ContextKey.PRIMARY_TENANT_ID, tenantId);
        }

        TemplateBuilder templateBuilder = new TemplateBuilder();
        // Order: prepare the tenant, set the log destination, start the backup, optionally wait
        // for it, then restore the tenant status. The destination must be set before the start
        // task runs.
        templateBuilder.name("Start log backup")
            .andThen(new PrepareAlterTenantTask())
            .andThen(new SetLogBackupDestTask())
            .andThen(new StartTenantLogBackupTask())
            .andThen(new WaitLogBackupFinishedTask(), waitUntilFinished)
            .andThen(new UpdateTenantStatusTask());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * A full backup is only started after checkLogBackupPreconditions passes, so a tenant without
     * a physical strategy or a usable log config fails before any task is created.
     */
    @Override
    public TaskInstance startFullBackup(Long tenantId) {
        checkLogBackupPreconditions(tenantId);
        return tenantBackupHelper.startFullBackup(tenantId);
    }

    /**
     * Returns null when the tenant has no backup strategy instead of failing. An INDEPENDENT
     * snapshot must also carry a log config, or the call fails with LOG_BACKUP_CONFIG_NOT_SET.
     */
    @Override
    public BackupStorageDisplayInfo getBackupStorageDisplayInfo(Long tenantId) {
        BackupStorageConfigSnapshot storageConfig =
            tenantBackupHelper.getBackupStorageConfigFromStrategy(tenantId).orElse(null);
        if (storageConfig == null) {
            return null;
        }
        BackupStorageInfo logBackupStorageBaseInfo = null;
        if (storageConfig.getLogStorageMode() == LogStorageMode.INDEPENDENT) {
            ExceptionUtils.require(storageConfig.getLogBackupConfig() != null,
                ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET, tenantId);
            logBackupStorageBaseInfo = toDisplayBackupStorageInfo(storageConfig.getLogBackupConfig());
        }

        // toDisplayBackupStorageInfo copies only storage type and URL. buildBackupStorageInfo, by
        // contrast, also copies the object-storage secret model for non-file storage.
        return BackupStorageDisplayInfo.builder()
            .logStorageMode(storageConfig.getLogStorageMode().name())
            .backupStorageBaseInfo(toDisplayBackupStorageInfo(storageConfig.getDataBackupConfig()))
            .logBackupStorageBaseInfo(logBackupStorageBaseInfo)
            .build();
    }

    /**
     * Three checks in order, each failing on its own: a backup strategy config exists, the
     * strategy is physical rather than logical, and the log config has both a non-blank log URL
     * and a storage type.
     */
    @Override
    public void checkLogBackupPreconditions(Long tenantId) {
        ExceptionUtils.require(tenantBackupHelper.getBackupConfigFromStrategy(tenantId).isPresent(),
            ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET, tenantId);
        ExceptionUtils.require(tenantBackupHelper.hasPhysicalBackupStrategy(tenantId),
            ErrorCodes.BACKUP_LOGICAL_NOT_SUPPORT_TENANT_BACKUP);
        BackupConfig logBackupConfig = tenantBackupHelper.getLogBackupConfig(tenantId).orElse(null);
        ExceptionUtils.require(logBackupConfig != null
            && StringUtils.isNotBlank(logBackupConfig.getLogBackupUrl())
            && logBackupConfig.getBackupStorageType() != null,
            ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET, tenantId);
    }

    /**
     * Boolean.TRUE.equals treats a null answer from the helper as incomplete, so a tenant whose
     * completeness is unknown fails with NETWORK_DIRECT_CREATE_NOT_SUPPORTED.
     */
    @Override
    public void checkTenantLogComplete(Long tenantId) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        ExceptionUtils.require(Boolean.TRUE.equals(tenantOperatorHelper.isTenantLogComplete(tenant)),
            ErrorCodes.OB_STANDBY_TENANT_NETWORK_DIRECT_CREATE_NOT_SUPPORTED, tenant.getName());
    }

    /**
     * Lists the tenants directly related to tenantId: its own entry first if it has a primary,
     * then one entry for each of its direct standbys. Examples: primary P with standbys S1 and S2
     * gives [S1, S2]; a middle tenant M with primary P and standby S gives [M, S]; a tenant with
     * no relations gives an empty list. Protection mode info is added only when the tenant's
     * version supports it.
     */
    @Override
    public List<TenantInfo> listRelationTenants(Long tenantId) {
        TenantInfo tenantInfo = tenantService.getTenantSummary(tenantId);
        List<TenantInfo> relationTenants = new ArrayList<>();

        // add standby tenant if current tenant is primary
        if (isNotEmpty(tenantInfo.getBasicStandbyTenantList())) {
            List<BasicTenant> standbyTenantList = tenantInfo.getBasicStandbyTenantList();
            // Standby entries are built from the summary's BasicTenant records, with the current
            // tenant set as their primary, instead of loading each standby's full summary.
            relationTenants.addAll(standbyTenantList.stream()
                .map(t -> buildTenantInfo(t, tenantInfo)).collect(Collectors.toList()));
        }

        // The nested standby list is cleared before the tenant's own entry may be added to the
        // result, so the returned list has no nested copies of the standbys.
        tenantInfo.setBasicStandbyTenantList(null);

        // add current tenant if it is a standby
        if (tenantInfo.getBasicPrimaryTenant() != null) {
            relationTenants.add(0, tenantInfo);
        }
        tenantOperatorHelper.attachStandbyLogRestoreInfo(relationTenants);
        if (versionSupportProtectionMode(tenantInfo.getObVersion())) {
            tenantOperatorHelper.attachProtectionModeInfo(relationTenants);
        }
        return relationTenants;
    }

    /**
     * Collects every tenant in the cluster that is part of a primary/standby relation. Standbys
     * are included whether they are tenants of this cluster or appear only in a local primary's
     * standby list. Protection mode info is added only when the cluster version supports it.
     */
    @Override
    public List<TenantInfo> listAllRelationTenants(Long clusterId) {
        ClusterInfo clusterInfo = clusterService.getClusterSummary(clusterId);
        List<TenantInfo> tenants = clusterInfo.getTenants();
        List<TenantInfo> relationTenants = new ArrayList<>();
        for (TenantInfo tenantInfo : tenants) {
            // add current tenant if it is a standby
            if (tenantInfo.getBasicPrimaryTenant() != null) {
                relationTenants.add(tenantInfo);
            }

            // add standby tenant if current tenant is primary
            if (tenantInfo.getBasicStandbyTenantList() != null) {
                List<BasicTenant> standbyTenantList = tenantInfo.getBasicStandbyTenantList();
                relationTenants.addAll(standbyTenantList.stream()
                    .map(t -> buildTenantInfo(t, tenantInfo)).collect(Collectors.toList()));
            }
            // Cleared for every tenant, whether or not it was added, so the summary objects carry
            // no nested standby lists afterward.
            tenantInfo.setBasicStandbyTenantList(null);
        }

        // Deduplicate by id, preferring entries with log restore info or a known status.
        Map<Long, TenantInfo> tenantInfoMap = new HashMap<>();
        for (TenantInfo tenantInfo : relationTenants) {
            TenantInfo existTenant = tenantInfoMap.get(tenantInfo.getId());
            if (existTenant != null) {
                if (tenantInfo.getLogRestoreInfo() != null
                    || (existTenant.getStatus() == null && tenantInfo.getStatus() != null)) {
                    tenantInfoMap.put(tenantInfo.getId(), tenantInfo);
                }
            } else {
                tenantInfoMap.put(tenantInfo.getId(), tenantInfo);
            }
        }
        // The result follows HashMap iteration order, not the cluster summary's tenant order.
        relationTenants = new ArrayList<>(tenantInfoMap.values());
        tenantOperatorHelper.attachStandbyLogRestoreInfo(relationTenants);
        if (versionSupportProtectionMode(clusterInfo.getObVersion())) {
            tenantOperatorHelper.attachProtectionModeInfo(relationTenants);
        }
        return relationTenants;
    }

    /**
     * Checks a proposed change of a standby's log restore source. Most problems are returned as
     * errors or warnings in the result instead of being thrown, and the method returns at the
     * first blocking error. The NETWORK path checks only the standby's protection mode. The
     * log-backup path checks that the source is backing up logs, works out which storage config to
     * use and tests whether the standby's cluster can reach it.
     */
    @Override
    public ModifyTenantLogSourcePreCheckResult modifyRestoreSourcePreCheck(Long tenantId,
        ModifyTenantLogRestoreSourceParam param) {
        Long sourceTenantId = param.getSourceTenantId();
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        ModifyTenantLogSourcePreCheckResult result =
            new ModifyTenantLogSourcePreCheckResult((err, args) -> i18nService.getLocalizedMessage(err, args));
        BackupConfig backupConfig = BackupConfig.fromParam(param.getBackupConfig());
        // A COS storage config from the request must include an app id; without one, no further
        // checks run.
        if (backupConfig != null
            && backupConfig.getBackupStorageType().equals(BackupStorageType.BACKUP_STORAGE_COS)
            && backupConfig.getOssSecretModel().getAppId() == null) {
            result.addError(ErrorCodes.OB_STANDBY_COS_INFO_ABSENT_APP_ID);
            return result;
        }
        ObTenantEntity sourceTenant = tenantDaoManager.nullSafeGetTenant(sourceTenantId);
        List<ObTenantEntity> subTenants = tenantOperatorHelper.findSubtreeTenants(tenant);
        // The new source may not be a tenant from the standby's own subtree as returned by
        // findSubtreeTenants.
        if (subTenants.stream().map(ObTenantEntity::getId).anyMatch(sourceTenantId::equals)) {
            result.addError(ErrorCodes.OB_STANDBY_MODIFY_RESTORE_SOURCE_TO_SUB_TENANTS_NOT_ALLOWED,
                sourceTenant.getName(), tenant.getName());
            return result;
        }

        try {
            // The resolved delay is written back into param, so the rest of this check, and any
            // caller reusing param, sees the same value.
            Long recoveryDelaySeconds = standbyRecoveryDelayHelper.resolveRecoveryDelaySeconds(tenant,
                param.getRecoveryDelaySeconds());
            param.setRecoveryDelaySeconds(recoveryDelaySeconds);
            if (recoveryDelaySeconds != null) {
                standbyRecoveryDelayHelper.validate(tenant, sourceTenant,
                    param.getLogTransportMode(), recoveryDelaySeconds);
                // A positive delay with NETWORK transport while the source is not backing up logs
                // gives a warning, not an error, so the check can still pass.
                if (recoveryDelaySeconds > 0L
                    && NETWORK.equals(param.getLogTransportMode())
                    && !standbyRecoveryDelayHelper.isPrimaryLogBackupOn(sourceTenant)) {
                    result.addWarning(ErrorCodes.OB_STANDBY_RECOVERY_DELAY_LOG_BACKUP_NOT_ON,
                        sourceTenant.getName());
                }
            }
        } catch (OcpException ex) {
            result.addError(ex.getErrorCode(), ex.getArgs());
            return result;
        }

        // if use network mode on local tenant
        if (NETWORK.equals(param.getLogTransportMode())) {
            TenantOperator tenantOperator = obOperatorFactory.createTenantOperator(tenant.getClusterId());
            ObTenant obTenant = tenantOperator.getTenant(tenant.getObTenantId());
            // A standby whose live protection mode is in strong sync may not switch its source
            // over the network. Only this error is possible on the NETWORK path, and the storage
            // checks below are skipped.
            if (obTenant.getProtectionMode() != null && obTenant.getProtectionMode().isInStrongSync()) {
                result.addError(ErrorCodes.OB_STANDBY_TENANT_IN_STRONG_SYNC,
                    tenant.getName(),
                    obTenant.getProtectionMode());
            }
            return result;
        }

        // if use log backup mode, source tenant must turned on log backup
        TenantOperator tenantOperator = obOperatorFactory.createTenantOperator(sourceTenant.getObCluster().getId());
        Optional<ObLogBackupTask> task = tenantOperator.getDoingLogBackupTask(sourceTenant.getObTenantId());
        if (task.isEmpty()) {
            result.addError(ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_NOT_ON,
                sourceTenant.getName());
            return result;
        }
        log.info("Tenant {} log backup is on, task:{}", sourceTenant.getName(), task.get());

        // if no params, check ocp config database for old records
        if (backupConfig == null) {
            Optional<BackupConfig> logBackupConfig = tenantBackupHelper.getLogBackupConfig(sourceTenantId);
            if (logBackupConfig.isEmpty()) {
                log.warn("Log backup info of source tenant {} not found in ocp", sourceTenant.getName());
                backupConfig = tenantBackupHelper.parseInnerLogBackupConfig(sourceTenantId).orElse(null);
                if (backupConfig == null || backupConfig.getBackupStorageType().notFile()) {
                    result.addError(ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET,
                        sourceTenant.getName());
                    // When a parsed config exists but is not FILE, its info is still returned next
                    // to the error so the caller can see what storage the source uses.
                    result.setLogBackupInfo(backupConfig == null ? null : LogBackupInfo.fromBackupConfig(backupConfig));
                    return result;
                } else {
                    log.info("Source tenant {} has FILE type log backup", sourceTenant.getName());
                }
            } else {
                backupConfig = logBackupConfig.get();
            }
        }
        result.setLogBackupInfo(LogBackupInfo.fromBackupConfig(backupConfig));
        // Visitability is tested from the standby tenant's cluster, because that cluster will read
        // the logs.
        checkLogBackupStorageVisitable(tenant, sourceTenant, backupConfig, result);
        return result;
    }

    /**
     * Applies a log restore source change after resolving and validating the recovery delay the
     * same way the precheck does, but failures are thrown. NETWORK mode hands the unchanged
     * storage config straight to the operator. The log-backup path picks the storage config in the
     * same order as the precheck before delegating.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance modifyRestoreSource(Long tenantId, ModifyTenantLogRestoreSourceParam param) {
        Long sourceTenantId = param.getSourceTenantId();
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        ObTenantEntity sourceTenant = tenantDaoManager.nullSafeGetTenant(sourceTenantId);

        LogTransportMode logTransportMode = param.getLogTransportMode();
        Long recoveryDelaySeconds = standbyRecoveryDelayHelper.resolveRecoveryDelaySeconds(tenant,
            param.getRecoveryDelaySeconds());
        param.setRecoveryDelaySeconds(recoveryDelaySeconds);
        if (recoveryDelaySeconds != null) {
            standbyRecoveryDelayHelper.validate(tenant, sourceTenant, logTransportMode, recoveryDelaySeconds);
        }
        StandbyTenantOperator operator = StandbyTenantOperator.getOperator(logTransportMode);
        if (NETWORK.equals(logTransportMode)) {
            return operator.modifyRestoreSource(tenantId, param);
        }
        // get log backup config from param or ocp config database
        BackupConfig backupConfig = BackupConfig.fromParam(param.getBackupConfig());
        if (backupConfig == null) {
            backupConfig = tenantBackupHelper.getLogBackupConfig(sourceTenantId).orElse(null);
            if (backupConfig == null) {
                log.warn("Log backup info of source tenant {} not found in ocp", sourceTenant.getName());
                backupConfig = tenantBackupHelper.parseInnerLogBackupConfig(sourceTenantId).orElse(null);
                if (backupConfig == null || backupConfig.getBackupStorageType().notFile()) {
                    // With a false condition, unExpected raises LOG_BACKUP_CONFIG_NOT_SET for the
                    // source tenant. This happens when neither a saved config nor a parsed FILE
                    // config is available.
                    ExceptionUtils.unExpected(false, ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET,
                        sourceTenant.getName());
                }
            }
        }
        // The chosen config is written back into param, so the operator receives it even when the
        // caller sent none.
        param.setBackupConfig(BackupConfigParam.fromBackupConfig(backupConfig));
        log.info("Modify standby tenant {} log restore source to {} storage", tenant.getName(),
            backupConfig.getBackupStorageType());
        return operator.modifyRestoreSource(tenantId, param);
    }

    /**
     * Changes how far the standby's log replay lags behind, in seconds. The standby is set to
     * OPERATING before submission, and UpdateTenantStatusTask moves it back to the NORMAL value
     * stored under TARGET_TENANT_STATUS. Because the method is transactional, the OPERATING update
     * is rolled back if submission throws.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance modifyRecoveryDelay(Long tenantId,
        ModifyStandbyRecoveryDelayParam param) {
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(tenantId);
        standbyRecoveryDelayHelper.validate(standby, param.getRecoveryDelaySeconds());
        // Example: 300 seconds on a NETWORK standby adds CheckPrimaryTenantLogBackupTask and the
        // primary's id. 0 seconds, or a LOG_BACKUP standby, skips that task and leaves
        // PRIMARY_TENANT_ID unset.
        boolean checkLogBackup = param.getRecoveryDelaySeconds() > 0L
            && LogTransportMode.NETWORK.equals(standby.getLogTransportMode());
        Context context = new Context();
        context.put(ContextKey.TENANT_ID, tenantId);
        if (checkLogBackup) {
            context.put(ContextKey.PRIMARY_TENANT_ID, standby.getPrimaryTenant().getId());
        }
        context.put(ContextKey.RECOVERY_DELAY_SECONDS, param.getRecoveryDelaySeconds());
        context.put(ContextKey.TARGET_TENANT_STATUS, TenantStatus.NORMAL.name());
        tenantDaoManager.updateStatus(tenantId, TenantStatus.OPERATING);
        TemplateBuilder builder = new TemplateBuilder()
            .name("Modify standby recovery delay")
            .andThen(new PrepareOperateTenantTask())
            .andThen(new CheckPrimaryTenantLogBackupTask(), checkLogBackup)
            .andThen(new ModifyStandbyRecoveryDelayTask())
            .andThen(new UpdateTenantStatusTask());
        return taskInstanceManager.submitManualTask(builder.build(), context);
    }

    /**
     * tenantId is the primary and param names its standby. After the precheck, both tenants are
     * set to OPERATING and one chain changes the sync destination and protection mode of the pair.
     * A mode other than MAXIMUM_PERFORMANCE also needs a read-only user for the standby to connect
     * to the primary.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance modifyProtectionMode(Long tenantId, ModifyProtectionModeParam param) {
        // UNKNOWN is rejected before any tenant lookup, because it cannot be a target mode.
        if (UNKNOWN.equals(param.getProtectionMode())) {
            throw new com.veldevel.ocp.core.exception.IllegalArgumentException(COMMON_ILLEGAL_ARGUMENT,
                "protectionMode");
        }
        ObTenantEntity standbyTenant = tenantDaoManager.nullSafeGetTenant(param.getStandbyTenantId());
        ObTenantEntity primaryTenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        log.info("Modify tenant {} and {} protection mode to {}",
            primaryTenant.getName(), standbyTenant.getName(), param.getProtectionMode());

        // Check tenant info
        modifyProtectionModePreCheck(primaryTenant, standbyTenant, param.getProtectionMode());

        // Get context
        Context context = new Context();
        // The tenant ids here are stored as strings, while CLUSTER_ID and TENANT_IDS keep numeric
        // values; the tasks read them with those types.
        context.put(ContextKey.TENANT_ID, String.valueOf(primaryTenant.getId()));
        context.put(ContextKey.CLUSTER_ID, primaryTenant.getClusterId());
        context.put(ContextKey.PRIMARY_TENANT_ID, String.valueOf(primaryTenant.getId()));
        context.put(ContextKey.STANDBY_TENANT_ID, String.valueOf(standbyTenant.getId()));
        context.put(ContextKey.SYNCHRONOUS_STANDBY_TENANT_ID, String.valueOf(standbyTenant.getId()));
        context.put(ContextKey.TARGET_TENANT_STATUS, TenantStatus.NORMAL.name());
        context.put(ContextKey.TARGET_PROTECTION_MODE, param.getProtectionMode().getValue());
        // Stronger modes need the standby's read-only login to the primary, so its username and
        // password are looked up before the chain is built.
        boolean needRoPasswd = !TenantProtectionMode.MAXIMUM_PERFORMANCE.equals(param.getProtectionMode());
        if (needRoPasswd) {
            TenantOperator tenantOperator = obOperatorFactory.createTenantOperator(standbyTenant.getClusterId());
            ObLogRestoreSource restoreSource = tenantOperator.getLogRestoreSource(standbyTenant.getObTenantId());
            // The username comes from the standby's current live restore source, not from a fixed
            // name. The credential is then searched under the primary's cluster and tenant.
            String standbyROUsername = restoreSource.getServiceValue().getUsername();
            List<Credential> credentials = credentialService.listCredentials(
                SearchCredentialParam.ob(primaryTenant.getObCluster().getName(), primaryTenant.getName(),
                    standbyROUsername));
            if (CollectionUtils.isNotEmpty(credentials)) {
                log.info("Found credential of readonly user {}", standbyROUsername);
                // Only the first matching credential is used. When none is found, the two
                // read-only keys stay absent, and that absence switches on user creation below.
                Credential credential = credentials.get(0);
                context.put(ContextKey.STANDBY_TENANT_READONLY_USERNAME, standbyROUsername);
                context.put(ContextKey.STANDBY_TENANT_READONLY_PASSWORD, credential.getObJdbcSecret().getPassword());
            }
        }
        // The ids of both tenants are stored under TENANT_IDS, which is passed to the prepare task
        // and the final status task so both tenants are covered.
        context.putLongList(ContextKey.TENANT_IDS, Arrays.asList(primaryTenant.getId(), standbyTenant.getId()));

        // Get template builder
        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.name("Modify tenant protection mode");
        templateBuilder
            .andThen(new PrepareAlterTenantTask(), ContextKey.TENANT_IDS)
            .andThen(new WaitNode())
            .andThen(new CreateStandbyTenantUserTask(), needRoPasswd &&
                !context.contains(ContextKey.STANDBY_TENANT_READONLY_USERNAME))
            .andThen(new WaitRelationTenantsAccessibleTask(),
                needRoPasswd && !context.contains(ContextKey.STANDBY_TENANT_READONLY_USERNAME));
        // Relaxing to MAXIMUM_PERFORMANCE changes the mode first and the sync destination second.
        // Stronger modes set the sync destination first, so a destination is in place before the
        // mode that relies on it takes effect.
        if (TenantProtectionMode.MAXIMUM_PERFORMANCE.equals(param.getProtectionMode())) {
            templateBuilder
                .andThen(new ModifyTenantProtectionModeTask())
                .andThen(new ModifyTenantSyncDestTask());
        } else {
            templateBuilder
                .andThen(new ModifyTenantSyncDestTask())
                .andThen(new ModifyTenantProtectionModeTask());
        }
        templateBuilder.andThen(new UpdateTenantStatusTask(), ContextKey.TENANT_IDS);

        // Update status and submit template
        tenantDaoManager.updateStatus(primaryTenant.getId(), TenantStatus.OPERATING);
        tenantDaoManager.updateStatus(standbyTenant.getId(), TenantStatus.OPERATING);
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context);
    }

    /**
     * Returns the whole primary/standby tree that contains tenantId, with the root first and then
     * its standbys level by level. Standby lists are rebuilt from each tenant's primary pointer
     * across all tenants instead of trusting the stored lists. The version check and the
     * protection-mode condition both use the current tenant's cluster.
     */
    @Override
    public List<TenantInfo> getStandbyRelationTopo(Long tenantId) {
        ObTenantEntity curTenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ObClusterEntity clusterEntity = curTenantEntity.getObCluster();
        validateClusterVersionAfter(clusterEntity, "4.2.0.0");

        List<TenantInfo> allTenantInfo = tenantService.listAllTenant().stream()
            .map(this::mapToTenantInfo)
            .collect(Collectors.toList());
        // Every list starts empty, so only relations derived in the loop below count.
        allTenantInfo.forEach(tenantInfo -> tenantInfo.setBasicStandbyTenantList(new ArrayList<>()));
        // Collectors.toMap throws IllegalStateException on a duplicate key, so this needs tenant
        // ids to be unique in listAllTenant.
        Map<Long, TenantInfo> tenantInfoMap = allTenantInfo.stream()
            .collect(Collectors.toMap(Tenant::getId, tenant -> tenant));
        for (TenantInfo tenant : allTenantInfo) {
            BasicTenant primaryBasicTenant = tenant.getBasicPrimaryTenant();
            // Tenants without a primary are tree roots; a pointer to a missing tenant is logged
            // and that relation is dropped.
            if (primaryBasicTenant == null || primaryBasicTenant.getTenantId() == null) {
                log.info("Tenant {} do not have a primary tenant.", tenant.getName());
                continue;
            }
            TenantInfo primaryTenant = tenantInfoMap.get(primaryBasicTenant.getTenantId());
            if (primaryTenant == null) {
                log.warn("Tenant {} 's primary tenant(id = {}) do not exist.",
                    tenant.getName(), primaryBasicTenant.getTenantId());
                continue;
            }
            log.info("Tenant {} 's primary tenant is {}, so add this relation.",
                tenant.getName(), primaryTenant.getName());
            BasicTenant standbyBasicTenant = new BasicTenant();
            standbyBasicTenant.setTenantId(tenant.getId());
            primaryTenant.getBasicStandbyTenantList().add(standbyBasicTenant);
        }
        List<TenantInfo> relatedTenantInfoList = getRelatedTenantInfo(tenantId, allTenantInfo);
        tenantOperatorHelper.attachStandbyLogRestoreInfo(relatedTenantInfoList);
        if (versionSupportProtectionMode(clusterEntity.getObVersion())) {
            tenantOperatorHelper.attachProtectionModeInfo(relatedTenantInfoList);
        }
        // Log backup info is added only in the cases described at attachPrimaryLogBackUrl, so
        // NETWORK-based trees get no per-tenant storage lookups.
        attachPrimaryLogBackUrl(relatedTenantInfoList);
        log.info("Tenant(id = {}) standby relation topo size is {}", tenantId, relatedTenantInfoList.size());
        return relatedTenantInfoList;
    }

    /**
     * Tests whether backupConfig's storage can be reached from the standby tenant's cluster and
     * copies each invalid item's code and message into result as an error. sourceTenant is not
     * read here.
     */
    private void checkLogBackupStorageVisitable(ObTenantEntity tenant, ObTenantEntity sourceTenant,
        BackupConfig backupConfig, ModifyTenantLogSourcePreCheckResult result) {
        BackupStorageType backupStorageType = backupConfig.getBackupStorageType();
        TestBackupStorageConfigResult checkResult = new TestBackupStorageConfigResult(backupStorageType);
        BackupStorageChecker.getChecker(backupStorageType).checkStorageVisitable(tenant.getClusterId(), backupConfig,
            checkResult);
        if (!checkResult.getValid()) {
            for (PreCheckResult preCheckResult : checkResult.getInvalidResults()) {
                result.addError(CheckErrorItem.builder()
                    .errorCode(preCheckResult.getErrorCode())
                    .errorMessage(preCheckResult.getErrorMessage())
                    .build());
            }
        }
    }

    /**
     * The first STANDBY tenant in list order decides. If it uses NETWORK transport, the method
     * returns and attaches nothing. If it uses another mode, the loop breaks and every tenant in
     * the list, not only standbys, gets its saved log backup info. If the list has no standby, the
     * loop ends and info is attached to all tenants as well.
     */
    private void attachPrimaryLogBackUrl(List<TenantInfo> tenantInfoList) {
        for (TenantInfo tenant : tenantInfoList) {
            if (tenant.getRole() != TenantRole.STANDBY) {
                continue;
            }
            if (tenant.getLogTransportMode() != NETWORK) {
                break;
            }
            return;
        }
        for (TenantInfo tenant : tenantInfoList) {
            Optional<BackupConfig> logBackupConfig = tenantBackupHelper.getLogBackupConfig(tenant.getId());
            logBackupConfig.ifPresent(backupConfig -> tenant.setLogBackupInfo(
                LogBackupInfo.fromBackupConfig(logBackupConfig.get())));
        }
    }

    /**
     * Climbs primary pointers from curTenantId to the root, stopping early at a primary missing
     * from allTenantInfo, then walks breadth-first down the standby lists. Example: P has standbys
     * [S1, S2] and S1 has [S3]. Starting at S3, it climbs to P and returns [P, S1, S2, S3].
     */
    private List<TenantInfo> getRelatedTenantInfo(Long curTenantId, List<TenantInfo> allTenantInfo) {
        Map<Long, TenantInfo> tenantInfoMap = allTenantInfo.stream()
            .collect(Collectors.toMap(Tenant::getId, tenant -> tenant));

        TenantInfo root = tenantInfoMap.get(curTenantId);
        // Fails when the current tenant is not among allTenantInfo, before any traversal.
        Validate.notNull(root, "Current tenant shouldn't be null");
        while (root.getBasicPrimaryTenant() != null) {
            TenantInfo primary = tenantInfoMap.get(root.getBasicPrimaryTenant().getTenantId());
            if (primary == null) {
                log.warn("Tenant {} 's primary tenant(id = {}) do not exist.",
                    root.getName(), root.getBasicPrimaryTenant().getTenantId());
                break;
            }
            root = primary;
        }
        Queue<TenantInfo> queue = new LinkedList<>();
        List<TenantInfo> relatedTenantInfo = new ArrayList<>();
        queue.offer(root);
        while (!queue.isEmpty()) {
            TenantInfo tenant = queue.poll();
            relatedTenantInfo.add(tenant);
            if (tenant.getBasicStandbyTenantList() == null) {
                continue;
            }
            for (BasicTenant standbyBasicTenant : tenant.getBasicStandbyTenantList()) {
                TenantInfo standbyTenant = tenantInfoMap.get(standbyBasicTenant.getTenantId());
                // A standby id with no tenant in the map is skipped without a log, unlike a
                // missing primary on the climb above.
                if (standbyTenant == null) {
                    continue;
                }
                queue.offer(standbyTenant);
            }
        }
        return relatedTenantInfo;
    }

    @Override
    public void suspendLogTransport(Long tenantId) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        illegalArgs(TenantRole.STANDBY.equals(tenantEntity.getRole()), ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID,
            tenantEntity.getName(), tenantEntity.getRole());
        log.info("Suspend log transport, tenantName={}.", tenantEntity.getName());
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        obAccessor.standby().suspendLogTransport();
    }

    @Override
    public void startLogTransport(Long tenantId) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        // Same role rule as suspendLogTransport, but the error message gets the tenant id as its
        // argument instead of the name and role.
        illegalArgs(TenantRole.STANDBY.equals(tenantEntity.getRole()), ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID,
            tenantId);
        log.info("Start log transport, tenantName={}.", tenantEntity.getName());
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        obAccessor.standby().startLogTransport();
    }

    /**
     * A tenant with no primary gets a list with only itself. A standby gets every standby of its
     * primary. Log restore info is added to either list.
     */
    @Override
    public List<TenantInfo> listSiblingTenants(Long tenantId) {
        ObTenantEntity curTenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        validateClusterVersionAfter(curTenantEntity.getObCluster(), "4.2.0.0");
        List<Tenant> allSiblingTenant = new ArrayList<>();
        if (curTenantEntity.getPrimaryTenant() == null) {
            allSiblingTenant.add(tenantService.getTenant(tenantId));
        } else {
            allSiblingTenant = tenantService.listStandbyTenant(curTenantEntity.getPrimaryTenant().getId());
        }
        List<TenantInfo> allSiblingTenantInfo = allSiblingTenant.stream()
            .map(this::mapToTenantInfo)
            .collect(Collectors.toList());
        tenantOperatorHelper.attachStandbyLogRestoreInfo(allSiblingTenantInfo);
        return allSiblingTenantInfo;
    }

    /**
     * Checks read permission on the standby named in param, not on tenantId, and then lets the
     * checker evaluate the pair. The version gate applies to tenantId's cluster.
     */
    @Override
    public SwitchoverPreCheckResult switchoverObTenantPreCheck(Long tenantId,
        SwitchoverObTenantParam param) {
        ObTenantEntity entity = tenantDaoManager.nullSafeGetTenant(tenantId);
        validateClusterVersionAfter(entity.getObCluster(), "4.2.0.0");
        resourceFilterHelper.validateResourcesAccessible("TENANT:READ",
            Collections.singletonList(param.getStandbyTenantId()), id -> id);
        return obTenantOperationChecker.switchoverPreCheck(param);
    }

    /**
     * The distributed lock key is "tenant-switchover-" plus tenantId, so two switchovers for the
     * same primary cannot run this method at once. UPDATE permission is checked on the standby.
     * The standby's transport mode picks the operator that builds the task.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "tenant-switchover-", key = "#tenantId")
    public TaskInstance switchoverObTenant(Long tenantId, SwitchoverObTenantParam param) {
        ObTenantEntity primary = tenantDaoManager.nullSafeGetTenant(tenantId);
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(param.getStandbyTenantId());
        validateClusterVersionAfter(primary.getObCluster(), "4.2.0.0");
        resourceFilterHelper.validateResourcesAccessible("TENANT:UPDATE",
            Collections.singletonList(param.getStandbyTenantId()), id -> id);
        preCheckForSwitchover(primary, param);
        return StandbyTenantOperator.getOperator(standby.getLogTransportMode())
            .switchoverObTenant(tenantId, param);
    }

    /**
     * Explicit pairs are checked with read permission on each primary id. Without them, the method
     * checks every accessible non-standby tenant in the cluster paired with each of its standbys.
     */
    @Override
    public List<SwitchoverPreCheckResult> batchSwitchoverObTenantPreCheck(Long clusterId,
        BatchSwitchoverTenantParam param) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        validateClusterVersionAfter(cluster, "4.2.0.0");
        if (param != null && CollectionUtils.isNotEmpty(param.getTenantParamList())) {
            resourceFilterHelper.validateResourcesAccessible("TENANT:READ",
                param.getTenantParamList().stream()
                    .map(SwitchoverObTenantParam::getTenantId)
                    .collect(Collectors.toList()), id -> id);
            return obTenantOperationChecker.batchSwitchoverPreCheck(param.getTenantParamList());
        } else {
            List<ObTenantEntity> tenants = cluster.getTenants();
            List<ObTenantEntity> accessibleResources = resourceFilterHelper.getAccessibleResources("TENANT:READ",
                tenants, ObTenantEntity::getId);
            List<SwitchoverObTenantParam> paramList = new ArrayList<>();
            // Returning from the lambda skips standby tenants, so only primaries start pairs.
            accessibleResources.forEach(tenant -> {
                if (TenantRole.STANDBY.equals(tenant.getRole())) {
                    return;
                }
                // Standbys still being created are left out, so they are never offered as
                // switchover targets.
                List<ObTenantEntity> standbyTenants = tenantDaoManager.listStandbyTenants(tenant.getId()).stream()
                    .filter(t -> !TenantStatus.CREATING.equals(t.getStatus())).collect(Collectors.toList());
                for (ObTenantEntity standby : standbyTenants) {
                    paramList.add(SwitchoverObTenantParam.builder()
                        .tenantId(tenant.getId())
                        .standbyTenantId(standby.getId())
                        .build());
                }
            });
            return obTenantOperationChecker.batchSwitchoverPreCheck(paramList);
        }
    }

    /**
     * Locked per cluster under "batch-switchover-" plus clusterId. Every pair is prechecked before
     * any task is submitted, so one failing pair stops the batch before any task exists. paramList
     * must not be null, because its stream is read without a check.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "batch-switchover-", key = "#clusterId")
    public List<TaskInstance> batchSwitchoverObTenant(Long clusterId, BatchSwitchoverTenantParam param) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        validateClusterVersionAfter(cluster, "4.2.0.0");
        List<SwitchoverObTenantParam> paramList = param.getTenantParamList();
        resourceFilterHelper.validateResourcesAccessible("TENANT:UPDATE", paramList.stream()
            .map(SwitchoverObTenantParam::getStandbyTenantId)
            .collect(Collectors.toList()), id -> id);
        paramList.forEach(switchoverParam -> preCheckForSwitchover(
            tenantDaoManager.nullSafeGetTenant(switchoverParam.getTenantId()), switchoverParam));

        return paramList.stream()
            .map(switchoverParam -> {
                ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(switchoverParam.getStandbyTenantId());
                StandbyTenantOperator operator = StandbyTenantOperator.getOperator(standby.getLogTransportMode());
                TaskInstance taskInstance = operator.switchoverObTenant(switchoverParam.getTenantId(), switchoverParam);
                log.info("Success to submit switchover task for primary tenant:{} and standby tenant:{}",
                    standby.getPrimaryTenant().getName(), standby.getName());
                return taskInstance;
            })
            .collect(Collectors.toList());
    }

    /**
     * Rejects ids that are zero or negative before any lookup, then needs a cluster newer than
     * 4.2.0.0.
     */
    @Override
    public ObTenantPreCheckResult failoverObTenantPreCheck(Long tenantId) {
        illegalArgs(tenantId > 0, COMMON_ILLEGAL_ARGUMENT, tenantId);
        ObTenantEntity obTenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        validateClusterVersionAfter(obTenantEntity.getObCluster(), "4.2.0.0");
        return obTenantOperationChecker.failoverPreCheck(obTenantEntity);
    }

    /**
     * A null param becomes an empty FailoverTenantParam, so the service-name branch is skipped. A
     * requested service name is checked for version support and for conflicts before the general
     * precheck. All failure messages go into one error, and the task is submitted only after the
     * whole precheck passes.
     */
    @Override
    @Transactional
    public TaskInstance failoverObTenant(Long tenantId, FailoverTenantParam param) {
        param = ObjectUtils.defaultIfNull(param, new FailoverTenantParam());
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        log.info("Begin failover, new primary tenant is {}", tenantEntity.getName());
        if (StringUtils.isNotEmpty(param.getServiceName())) {
            serviceNameChecker.checkObVersionForServiceName(tenantEntity.getObCluster());
            serviceNameChecker.checkServiceNameNoConflict(tenantEntity, param.getServiceName());
        }
        ObTenantPreCheckResult preCheckResult = failoverObTenantPreCheck(tenantEntity.getId());
        List<String> preCheckFailedReasons = new ArrayList<>();
        // Reasons are only gathered for an invalid result; otherwise the empty list is passed and
        // unused.
        if (!preCheckResult.isValid()) {
            preCheckFailedReasons = preCheckResult.getCheckResults().stream()
                .map(PreCheckResult::getErrorMessage).collect(Collectors.toList());
        }
        ExceptionUtils.unExpected(preCheckResult.isValid(), ErrorCodes.OB_STANDBY_TENANT_FAILOVER_PRECHECK_FAILED,
            tenantEntity.getName(), preCheckFailedReasons);
        return submitFailoverTenantTask(tenantEntity.getId(), param);
    }

    /**
     * Shared by single and batch failover. The tenant is set to FAILOVER before the chain is
     * built. Inside the callers' transactions, that update is undone if submission throws.
     */
    private TaskInstance submitFailoverTenantTask(Long tenantId, FailoverTenantParam param) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        tenantDaoManager.updateStatus(tenantId, TenantStatus.FAILOVER);

        Context context = new Context();
        context.put(CLUSTER_ID, tenantEntity.getClusterId());
        context.put(TENANT_ID, tenantEntity.getId());
        context.put(TENANT_NAME, tenantEntity.getName());
        context.put(RESET_LOG_RESTORE_SOURCE_TENANT_ID, tenantEntity.getId());

        // Update service name for tenants
        String serviceName = param.getServiceName();

        if (StringUtils.isNotEmpty(serviceName)) {
            context.put(ContextKey.SERVICE_NAME, serviceName);
        }
        TemplateBuilder builder = new TemplateBuilder();
        // The restore source is cleared before the tenant becomes primary. Resetting the sync
        // destination is included only on versions that support protection mode. The data version
        // upgrade runs after the role change.
        builder.name("Failover tenant")
            .andThen(new ResetLogRestoreSourceTask())
            .andThen(new FailoverToPrimaryTenantTask())
            .andThen(new ResetTenantSyncDestTask(),
                ClusterOperationUtils.versionSupportProtectionMode(tenantEntity.getObCluster().getObVersion()))
            .andThen(new UpgradeTenantDataVersionTask());

        // Multi-cluster mode invalidates conflicting service names through McTenantKey JSON
        // entries. Otherwise it uses local tenant ids from buildInvalidServiceNameTenantIds. In
        // both modes the task is added only when there is something to invalidate.
        boolean mcEnabled = ocpClusterProperty.isMultiClusterModeEnabled();
        if (mcEnabled) {
            List<McTenantKey> mcTenantKeys =
                mcObTenantOperationAdapter.buildInvalidServiceNameTenantKeyForFailover(tenantEntity, serviceName);
            List<String> mcTenantKeyJsons = mcTenantKeys.stream().map(JsonUtils::toJsonString)
                .collect(Collectors.toList());
            context.putList(ContextKey.INVALID_SERVICE_NAME_MC_TENANT_KEYS, mcTenantKeyJsons);
            builder.andThen(
                new McInvalidTenantServiceNameTask(),
                ContextKey.INVALID_SERVICE_NAME_MC_TENANT_KEYS,
                isNotEmpty(mcTenantKeys));
        } else {
            List<Long> invalidTenantIdList = buildInvalidServiceNameTenantIds(tenantEntity, serviceName);
            context.putLongList(ContextKey.INVALID_SERVICE_NAME_TENANT_IDS, invalidTenantIdList);
            builder.andThen(
                new InvalidTenantServiceNameTask(),
                ContextKey.INVALID_SERVICE_NAME_TENANT_IDS,
                isNotEmpty(invalidTenantIdList));
        }

        // The new service name is created only after conflicting names were invalidated, and
        // primary tenant info is updated last.
        builder.andThen(
            new CreateTenantServiceNameTask(),
            StringUtils.isNotEmpty(serviceName));
        builder.andThen(new UpdatePrimaryTenantInfoTask());

        return taskInstanceManager.submitManualTask(builder.build(), context);
    }

    /**
     * Prechecks every standby tenant in the cluster except those whose live restore data mode is
     * not NORMAL. Sync SCNs are then added on a best-effort basis.
     */
    @Override
    public List<ObTenantPreCheckResult> batchFailoverObTenantPreCheck(Long clusterId) {
        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        validateClusterVersionAfter(obClusterEntity, "4.2.0.0");

        // The set holds ids as the cluster reports them, so the filter below compares them with
        // each entity's obTenantId, not with its own id.
        Set<Long> fastRecoveryTenantIds = obOperatorFactory.createTenantOperator(clusterId).listTenant()
            .stream().filter(obTenant -> !RestoreDataMode.NORMAL.equals(obTenant.getRestoreDataMode()))
            .map(ObTenant::getTenantId)
            .collect(Collectors.toSet());
        List<Long> standbyTenantIdList = tenantDaoManager.listTenant(clusterId).stream()
            .filter(tenantEntity -> TenantRole.STANDBY.equals(tenantEntity.getRole()))
            .filter(tenantEntity -> !fastRecoveryTenantIds.contains(tenantEntity.getObTenantId()))
            .map(ObTenantEntity::getId)
            .collect(Collectors.toList());
        List<ObTenantPreCheckResult> resultList = obTenantOperationChecker.batchFailoverObTenantPreCheck(
            standbyTenantIdList);
        tryAttachTenantScnToPreCheckResult(resultList, clusterId);
        return resultList;
    }

    /**
     * Any failure, whether creating the operator or looking up a tenant by name, is only logged.
     * Results handled before the failure keep their SCN and the rest keep none.
     */
    private void tryAttachTenantScnToPreCheckResult(List<ObTenantPreCheckResult> resultList, Long clusterId) {
        try {
            TenantOperator tenantOperator = obOperatorFactory.createTenantOperator(clusterId);
            for (ObTenantPreCheckResult result : resultList) {
                ObTenant tenant = tenantOperator.getTenant(result.getName());
                result.setSyncScn(tenant.getSyncScn());
            }
        } catch (Exception ex) {
            log.warn("Can't get tenant sync scn from ob.", ex);
        }
    }

    @Override
    @Transactional
    public List<TaskInstance> batchFailoverObTenant(BatchFailoverTenantParam param) {
        // Must run first: it fills the item list from tenantIds when no items were given, and the
        // lines below read only the items.
        fitBatchFailoverParam(param);
        List<BatchFailoverTenantParam.FailoverTenantItem> failoverTenantItemList =
            param.getFailoverTenantItemList();
        List<Long> tenantIdList = failoverTenantItemList.stream()
            .map(BatchFailoverTenantParam.FailoverTenantItem::getTenantId)
            .collect(Collectors.toList());
        resourceFilterHelper.validateResourcesAccessible("TENANT:UPDATE", tenantIdList, id -> id);

        // Duplicate ids are rejected. Example: [5, 5] gives a set of size 1 against a list of 2,
        // so the call fails.
        Set<Long> tenantIdSet = new HashSet<>(tenantIdList);
        illegalArgs(tenantIdSet.size() == tenantIdList.size(), COMMON_ILLEGAL_ARGUMENT, param);

        List<ObTenantEntity> tenantEntityList = tenantIdList.stream()
            .map(tenantId -> tenantDaoManager.nullSafeGetTenant(tenantId))
            .collect(Collectors.toList());
        for (ObTenantEntity tenantEntity : tenantEntityList) {
            validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        }
        List<ObTenantPreCheckResult> preCheckResultList =
            obTenantOperationChecker.batchFailoverObTenantPreCheck(tenantIdList);
        List<ObTenantPreCheckResult> failedPreCheckResultList =
            preCheckResultList.stream().filter(result -> !result.isValid()).collect(Collectors.toList());
        // One invalid tenant fails the whole batch with both the id list and the failed results,
        // so no tenant changes status.
        ExceptionUtils.unExpected(failedPreCheckResultList.size() == 0,
            ErrorCodes.OB_STANDBY_TENANT_FAILOVER_PRECHECK_FAILED,
            tenantIdList, failedPreCheckResultList);
        // Only the first tenant's version decides whether service names are checked. The list is
        // never empty here, because fitBatchFailoverParam requires ids.
        if (versionSupportServiceName(tenantEntityList.get(0))) {
            checkServiceNameForFailover(param, tenantEntityList);
        }
        List<TaskInstance> failoverTaskList = new ArrayList<>();
        // Each tenant gets its own task, submitted in request order, with its own optional service
        // name.
        for (BatchFailoverTenantParam.FailoverTenantItem failoverParam : param.getFailoverTenantItemList()) {
            FailoverTenantParam failoverTenantParam =
                FailoverTenantParam.builder().serviceName(failoverParam.getServiceName()).build();
            TaskInstance taskInstance = submitFailoverTenantTask(failoverParam.getTenantId(), failoverTenantParam);
            failoverTaskList.add(taskInstance);
            log.info("Submit failover task for tenant={}", failoverParam.getTenantId());
        }
        return failoverTaskList;
    }

    /**
     * Same id and version gate as the failover precheck, delegated to the disconnect-specific
     * checker.
     */
    @Override
    public ObTenantPreCheckResult disconnectStandbyTenantPreCheck(Long tenantId) {
        illegalArgs(tenantId > 0, COMMON_ILLEGAL_ARGUMENT, tenantId);
        ObTenantEntity obTenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        validateClusterVersionAfter(obTenantEntity.getObCluster(), "4.2.0.0");
        return obTenantOperationChecker.disconnectStandbyTenantPreCheck(obTenantEntity);
    }

    /**
     * Turns a standby into an independent primary after the disconnect precheck passes, and sets
     * DISCONNECTING before building the chain. Service names in the tenant's subtree are deleted
     * through local or multi-cluster tasks when the version supports them.
     */
    @Override
    @Transactional
    public TaskInstance disconnectStandbyTenant(Long tenantId) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        validateClusterVersionAfter(tenantEntity.getObCluster(), "4.2.0.0");
        ObTenantPreCheckResult preCheckResult = disconnectStandbyTenantPreCheck(tenantId);
        List<String> preCheckFailedReasons = new ArrayList<>();
        if (!preCheckResult.isValid()) {
            preCheckFailedReasons = preCheckResult.getCheckResults().stream()
                .map(PreCheckResult::getErrorMessage).collect(Collectors.toList());
        }
        ExceptionUtils.unExpected(preCheckResult.isValid(), ErrorCodes.OB_STANDBY_TENANT_DISCONNECT_PRECHECK_FAILED,
            tenantEntity.getName(), preCheckFailedReasons);
        tenantDaoManager.updateStatus(tenantId, TenantStatus.DISCONNECTING);
        Context context = new Context();
        context.put(CLUSTER_ID, tenantEntity.getClusterId());
        context.put(TENANT_ID, tenantEntity.getId());
        context.put(TENANT_NAME, tenantEntity.getName());
        context.put(RESET_LOG_RESTORE_SOURCE_TENANT_ID, tenantEntity.getId());

        boolean supportServiceName = versionSupportServiceName(tenantEntity);
        boolean mcEnable = ocpClusterProperty.isMultiClusterModeEnabled();
        boolean deleteServiceName = false;

        // Local mode collects tenants from findSubtreeTenants within the same standby relation
        // that have a service name. Multi-cluster mode gets keys from the adapter. Either way, the
        // delete task is added only when the collection is not empty.
        if (supportServiceName) {
            if (!mcEnable) {
                List<ObTenantEntity> allTenants =
                    tenantDaoManager.listAllTenantsInSameStandbyRelation(tenantId);
                List<ObTenantEntity> subTenants =
                    tenantOperatorHelper.findSubtreeTenants(tenantEntity, allTenants);
                List<Long> tenantIds = subTenants.stream()
                    .filter(t -> StringUtils.isNotEmpty(t.getServiceName()))
                    .map(ObTenantEntity::getId)
                    .collect(Collectors.toList());
                deleteServiceName = isNotEmpty(tenantIds);
                context.putLongList(ContextKey.TENANT_IDS, tenantIds);
            } else {
                List<McTenantKey> tenantKeyList = mcObTenantOperationAdapter
                    .buildDeleteServiceNameTenantKeyForDisconnect(tenantEntity);
                deleteServiceName = isNotEmpty(tenantKeyList);
                context.putList(ContextKey.MC_TENANT_KEY_IDS, tenantKeyList.stream()
                    .map(JsonUtils::toJsonString)
                    .collect(Collectors.toList()));
            }
        }

        TemplateBuilder builder = new TemplateBuilder();
        // The restore source and sync destination are reset before FailoverToPrimaryTenantTask,
        // which runs under the step name "Disconnect standby tenant". The data version is upgraded
        // after the role change, and primary tenant info is updated last.
        builder.name("Disconnect standby tenant")
            .andThen(new ResetLogRestoreSourceTask())
            .andThen(new ResetTenantSyncDestTask(),
                ClusterOperationUtils.versionSupportProtectionMode(tenantEntity.getObCluster().getObVersion()))
            .andThen("Disconnect standby tenant", new FailoverToPrimaryTenantTask())
            .andThen(new UpgradeTenantDataVersionTask())
            .andThen(new DeleteTenantServiceNameTask(), ContextKey.TENANT_IDS, !mcEnable && deleteServiceName)
            .andThen(new McDeleteTenantServiceNameTask(), ContextKey.MC_TENANT_KEY_IDS, mcEnable && deleteServiceName)
            .andThen(new UpdatePrimaryTenantInfoTask());
        return taskInstanceManager.submitManualTask(builder.build(), context);
    }

    /**
     * True only when the newest begin-LSN time of the tenant's log streams is before the latest
     * recoverable time of its backups, so restored data can be replayed from retained logs.
     * Returns false when no recoverable time is known.
     */
    private Boolean canRestoreTenant(ObTenantEntity tenantEntity, BackupConfig backupConfig,
        TenantOperator tenantOperator) {
        OffsetDateTime maxRecoverableTime =
            tenantBackupHelper.getTenantMaxRecoverableTime(tenantEntity.getId(), backupConfig, null).orElse(null);
        if (maxRecoverableTime == null) {
            return false;
        }
        Long maxBeginLsn = tenantOperator.getLsMaxBeginLsnTime(tenantEntity.getObTenantId());
        // The value is divided by 1000 and read as epoch microseconds, so it is treated as
        // nanoseconds. For example, 5,000,000 becomes 5,000 microseconds before the comparison.
        return TimeUtils.ofEpochMicro(maxBeginLsn / 1000).isBefore(maxRecoverableTime);
    }

    /**
     * Log backup counts as running when the cluster reports a log backup task in progress for the
     * tenant.
     */
    private Boolean isRunningLogBackup(ObTenantEntity tenantEntity, TenantOperator tenantOperator) {
        Optional<ObLogBackupTask> logBackupTask = tenantOperator.getDoingLogBackupTask(tenantEntity.getObTenantId());
        return logBackupTask.isPresent();
    }

    /**
     * Leaves result untouched when the tenant has no backup strategy. The data storage info always
     * includes secrets for non-file storage, and INDEPENDENT mode also requires and adds the log
     * storage info.
     */
    private void setTenantBackupStorageInfo(ObTenantEntity tenantEntity, CheckPrimaryTenantResult result) {
        BackupStorageConfigSnapshot storageConfig =
            tenantBackupHelper.getBackupStorageConfigFromStrategy(tenantEntity.getId()).orElse(null);
        if (storageConfig == null) {
            return;
        }
        result.setBackupStorageBaseInfo(buildBackupStorageInfo(storageConfig.getDataBackupConfig()));
        LogStorageMode logStorageMode = storageConfig.getLogStorageMode();
        result.setLogStorageMode(logStorageMode.name());
        if (logStorageMode == LogStorageMode.INDEPENDENT) {
            BackupConfig logBackupConfig = storageConfig.getLogBackupConfig();
            ExceptionUtils.require(logBackupConfig != null, ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET,
                tenantEntity.getId());
            result.setLogBackupStorageBaseInfo(buildBackupStorageInfo(logBackupConfig));
        }
    }

    /**
     * Object-storage credentials are copied only for non-file storage types; FILE storage info
     * carries only type and URL.
     */
    private BackupStorageInfo buildBackupStorageInfo(BackupConfig backupConfig) {
        BackupStorageInfo backupStorageInfo = new BackupStorageInfo();
        backupStorageInfo.setBackupStorageType(backupConfig.getBackupStorageType());
        backupStorageInfo.setStorageUrl(backupConfig.getStorageUrl());

        BackupStorageType backupStorageType = backupStorageInfo.getBackupStorageType();
        if (backupStorageType.notFile()) {
            backupStorageInfo.setObjectStorageSecretModel(backupConfig.getOssSecretModel());
        }
        return backupStorageInfo;
    }

    private BackupStorageInfo toDisplayBackupStorageInfo(BackupConfig backupConfig) {
        BackupStorageInfo backupStorageInfo = new BackupStorageInfo();
        backupStorageInfo.setBackupStorageType(backupConfig.getBackupStorageType());
        backupStorageInfo.setStorageUrl(backupConfig.getStorageUrl());
        return backupStorageInfo;
    }

    /**
     * Runs every check for a new standby and fails at the first problem, touching both metadata
     * and both live clusters. The recovery delay in param may be normalized along the way. Checks
     * after step 11 rely on primaryOperator, which tryGetObOperator created at the start.
     */
    private void preCheckForCreateStandbyTenant(Long clusterId, CreateStandbyTenantParam param) {

        Long primaryTenantId = param.getPrimaryTenantId();
        ObTenantEntity primaryTenant = tenantDaoManager.nullSafeGetTenant(primaryTenantId);

        validateTenantStatusEquals(primaryTenant, TenantStatus.NORMAL);
        // A locked primary is refused; Boolean.TRUE.equals treats a null lock flag as unlocked.
        ExceptionUtils.require(!Boolean.TRUE.equals(primaryTenant.getLocked()), ErrorCodes.OB_TENANT_IS_LOCKED,
            primaryTenant.getName());

        TenantOperator primaryOperator = obOperatorFactory.tryGetObOperator(primaryTenant.getClusterId()).tenant();
        ObTenant primary = primaryOperator.getTenant(primaryTenant.getObTenantId());
        // Only USER tenants can have standbys, and the type is read from the live cluster, not
        // from metadata.
        ExceptionUtils.require(TenantType.USER.equals(primary.getTenantType()),
            ErrorCodes.OB_STANDBY_TENANT_TYPE_INVALID,
            primary.getTenantName(), primary.getTenantType());

        ObClusterEntity primaryTenantCluster = primaryTenant.getObCluster();

        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);

        // Normalizes the requested recovery delay against the standby cluster's version and the
        // primary's live protection mode, and may change param.
        validateAndNormalizeRecoveryDelayForCreate(param, cluster.getObVersion(), primary.getProtectionMode());

        tenantOperatorHelper.validateStandaloneClusterRequiredOption(primaryTenantCluster,
            ObLicenseOption.PRIMARY_STANDBY);
        tenantOperatorHelper.validateStandaloneClusterRequiredOption(cluster, ObLicenseOption.PRIMARY_STANDBY);

        // 1. Validate that primary and standby clusters version are same.
        ExceptionUtils.require(primaryTenantCluster.getObVersion().equals(cluster.getObVersion()),
            ErrorCodes.OB_STANDBY_TENANT_OB_VERSION_NOT_SAME_WITH_PRIMARY,
            cluster.getObVersion(), primaryTenantCluster.getObVersion());

        // 2. Validate operation status.
        validateClusterVersionAfter(cluster, "4.2.0.0");
        validateClusterStatusEquals(cluster, ObClusterStatus.RUNNING);
        validateClusterStatusEquals(primaryTenantCluster, ObClusterStatus.RUNNING);

        // 3. Validate tenant name for same name in the same cluster.
        illegalArgs(tenantDaoManager.isTenantNotExist(clusterId, param.getName()), OB_TENANT_NAME_EXIST,
            cluster.getName(), param.getName());
        // Reserved tenant names are compared case-insensitively, and only on clusters newer than
        // 4.2.1.
        if (ObSdkUtils.versionAfter(cluster.getObVersion(), "4.2.1")) {
            illegalArgs(OcpConstant.INVALID_TENANT_NAMES_AFTER421.stream()
                    .noneMatch(name -> name.equalsIgnoreCase(param.getName())),
                ErrorCodes.OB_TENANT_NAME_NOT_SUPPORT, param.getName());
        }

        List<String> zoneList = param.getZones().stream()
            .map(CreateTenantParam.ZoneParam::getName)
            .collect(Collectors.toList());

        // 4. Validate zone and replica type.
        tenantOperatorHelper.checkCreateTenantReplica(clusterId, param.getName(), param.getZones(), primaryTenant);

        // 5. Validate resource pool and unit config
        param.getZones().forEach(zone -> resourcePoolService.validateUnitSpec(clusterId,
            zone.getResourcePool().getUnitSpecName()));

        // 6. Validate primary zone.
        tenantOperatorHelper.checkCreateTenantPrimaryZone(zoneList, param.getPrimaryZone());

        // 7. Validate ob parameters.
        String obVersion = ClusterOperationUtils.getFullVersionFromObServer(cluster).getFullVersion();
        tenantOperatorHelper.checkCreateTenantParameters(primaryTenant.getMode(), param.getParameters(), obVersion);

        // 8. Validate arbitration service.
        if (param.getEnableArbitration()) {
            tenantOperatorHelper.checkCreateTenantArbitration(clusterId, param.getName(), param.getZones());
        }

        // 9. Validate service name for version and conflict.
        if (StringUtils.isNotEmpty(param.getServiceName())) {
            serviceNameChecker.checkObVersionForServiceName(primaryTenantCluster);
            serviceNameChecker.checkServiceNameNoConflict(primaryTenant, param.getServiceName());
        }

        // 10. Validate the primary tenant accessible
        obAccessorFactory.tryGetObAccessor(param.getPrimaryTenantId());

        // 11. Validate primary tenant log backup and backup completeness
        Long beginLsn = primaryOperator.getLsMaxBeginLsnTime(primaryTenant.getObTenantId());
        // Log backup and restorable backups are required when restoring a network standby, when
        // LOG_BACKUP transport is chosen, or when the primary's begin-LSN time is above 0.
        // Example: NETWORK transport with beginLsn 0 and no network restore skips both checks.
        if (param.restoreNetworkStandby()
            || LogTransportMode.LOG_BACKUP.equals(param.getLogTransportMode())
            || beginLsn > 0L) {
            Boolean runningLogBackup = isRunningLogBackup(primaryTenant, primaryOperator);
            ExceptionUtils.require(runningLogBackup, ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_NOT_ON,
                primaryTenant.getName());
            // Uses the request's backup config if one was given; otherwise canRestoreTenant falls
            // back to the primary's configured storage.
            Boolean canRestoreTenant = canRestoreTenant(primaryTenant,
                BackupConfig.fromParam(param.getBackupConfig()), primaryOperator);
            ExceptionUtils.require(canRestoreTenant, ErrorCodes.OB_STANDBY_TENANT_PRIMARY_BACKUP_INCOMPLETE,
               primaryTenant.getName());
        }

        // 12. Validate primary tenant load type
        ExceptionUtils.require(ObjectUtils.equals(primaryTenant.getLoadType(), param.getLoadType()),
            ErrorCodes.OB_STANDBY_TENANT_LOAD_TYPE_NOT_SAME_WITH_PRIMARY,
            param.getLoadType(), primaryTenant.getLoadType());

        if (LogTransportMode.NETWORK.equals(param.getLogTransportMode())) {
            // 13. if standby cluster has SSL enabled, primary cluster must enable SSL too
            boolean checkFiled = primaryTenantCluster.getCertificateGroup() == null && cluster.getCertificateGroup() !=
                null;
            ExceptionUtils.require(!checkFiled, ErrorCodes.OB_STANDBY_PRIMARY_TENANT_NO_SSL_NOT_ALLOWED);
        }

        // 14. validate log backup url consistent
        if (LogTransportMode.LOG_BACKUP.equals(param.getLogTransportMode())) {
            validateLogBackupUrl(param, primaryTenantId);
        }
    }

    /**
     * Only a custom config is compared, and only when the primary has a saved log config. The two
     * log URLs must then match exactly as strings, with no normalization.
     */
    @Override
    public void validateLogBackupUrl(CreateStandbyTenantParam param, Long primaryTenantId) {
        BackupConfigParam backupConfig = param.getBackupConfig();
        if (ObjectUtils.isNotEmpty(backupConfig) && backupConfig.isUseCustomStorage()) {
            Optional<BackupConfig> primaryBackupConfig = tenantBackupHelper.getLogBackupConfig(primaryTenantId);
            if (primaryBackupConfig.isPresent()) {
                String standbyLogBackupUrl = backupConfig.getLogBackupUrl();
                String primaryLogBackupUrl = primaryBackupConfig.get().getLogBackupUrl();
                ExceptionUtils.require(standbyLogBackupUrl.equals(primaryLogBackupUrl),
                    ErrorCodes.OB_STANDBY_LOG_BACKUP_URL_MISMATCH);
            }
        }
    }

    /**
     * Three outcomes: no STANDBYRO user on the tenant, a user but no credential stored under the
     * root primary of the relation, or both present. The credential is searched under the root
     * primary, not under tenantEntity itself.
     */
    private StandbyROUserStatus checkPrimaryTenantReadonlyUserStatus(ObTenantEntity tenantEntity) {
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantEntity);
        ObUser obUser = obAccessor.user().getUser("STANDBYRO").orElse(null);
        if (obUser == null) {
            return StandbyROUserStatus.NO_STANDBYRO_USER;
        }
        ObTenantEntity rootTenant = tenantDaoManager.findRootPrimaryTenant(tenantEntity.getId()).orElse(null);
        if (rootTenant == null) {
            return StandbyROUserStatus.ABSENT_STANDBYRO_CREDENTIAL;
        }
        SearchCredentialParam param =
            SearchCredentialParam.ob(rootTenant.getObCluster().getName(), rootTenant.getName(),
                "STANDBYRO");
        List<Credential> credentialList = credentialService.listCredentials(param);
        if (CollectionUtils.isEmpty(credentialList)) {
            return StandbyROUserStatus.ABSENT_STANDBYRO_CREDENTIAL;
        }
        return StandbyROUserStatus.EXISTS_STANDBYRO_CREDENTIAL;
    }

    /**
     * Picks tenants whose service names must be invalidated when tenant fails over.
     * standbyTenantsOfNewPrimary is tenant's subtree without tenant itself; subTenantsOfOldPrimary
     * is every other tenant in the relation. Example: old primary P, new primary S1 with standby
     * S3, and sibling S2. Without a new name, S3 loses a name that P or S2 also use. With name
     * "svc", P or S2 lose a name equal to "svc" or to one of S3's names.
     */
    private List<Long> buildInvalidServiceNameTenantIds(ObTenantEntity tenant, String serviceName) {
        if (!versionSupportServiceName(tenant)) {
            return new ArrayList<>();
        }

        List<ObTenantEntity> tenants = tenantDaoManager.listAllTenantsInSameStandbyRelation(tenant.getId());
        List<ObTenantEntity> subTenants = tenantOperatorHelper.findSubtreeTenants(tenant, tenants);
        List<ObTenantEntity> standbyTenantsOfNewPrimary = subTenants.stream()
            .filter(t -> !t.equals(tenant))
            .collect(Collectors.toList());
        List<ObTenantEntity> subTenantsOfOldPrimary = tenants.stream()
            .filter(t -> !t.equals(tenant) && !standbyTenantsOfNewPrimary.contains(t))
            .collect(Collectors.toList());

        List<ObTenantEntity> invalidServiceNameTenants;
        Set<String> conflictServiceNames;
        if (StringUtils.isEmpty(serviceName)) {
            invalidServiceNameTenants = standbyTenantsOfNewPrimary;
            conflictServiceNames = getServiceNameSet(subTenantsOfOldPrimary);
        } else {
            invalidServiceNameTenants = subTenantsOfOldPrimary;
            conflictServiceNames = getServiceNameSet(standbyTenantsOfNewPrimary);
            conflictServiceNames.add(serviceName);
        }

        // Only tenants whose service name counts as valid are considered, and each is kept only if
        // its name is in the conflict set.
        return invalidServiceNameTenants.stream()
            .filter(ObTenantEntity::hasValidServiceName)
            .filter(t -> conflictServiceNames.contains(t.getServiceName()))
            .map(ObTenantEntity::getId)
            .collect(Collectors.toList());
    }

    /**
     * Null and empty service names are left out, so tenants without a name never cause a conflict.
     */
    private Set<String> getServiceNameSet(List<ObTenantEntity> obTenantEntities) {
        return obTenantEntities.stream()
            .map(ObTenantEntity::getServiceName)
            .filter(org.apache.commons.lang3.StringUtils::isNotEmpty)
            .collect(Collectors.toSet());
    }

    /**
     * Only the first standby result of the pair's precheck is read. Warnings are ignored.
     * LOG_BACKUP_NOT_ON is allowed only when param asks for log backup to be started, and fails
     * otherwise. Every other error message is collected, and any collected message fails the
     * switchover.
     */
    private void preCheckForSwitchover(ObTenantEntity tenantEntity, SwitchoverObTenantParam param) {
        SwitchoverPreCheckResult result = obTenantOperationChecker.switchoverPreCheck(param);
        ObTenantPreCheckResult checkResult = result.getStandbyCheckResults().get(0);
        List<PreCheckResult> invalidInfos = checkResult.getCheckResults();
        List<String> reasons = Lists.newArrayList();
        for (PreCheckResult invalidItem : invalidInfos) {
            if (invalidItem.isWarning()) {
                continue;
            }
            if (Objects.equals(ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_NOT_ON.getCode(),
                invalidItem.getErrorCode())) {
                ExceptionUtils.unExpected(param.getStartLogBackup(),
                    ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_NOT_ON, checkResult.getName());
                continue;
            }
            reasons.add(invalidItem.getErrorMessage());
        }
        ExceptionUtils.require(CollectionUtils.isEmpty(reasons),
            ErrorCodes.OB_STANDBY_TENANT_SWITCHOVER_PRECHECK_FAILED, tenantEntity.getName(), reasons);
    }

    private TenantInfo mapToTenantInfo(Tenant tenant) {
        return TenantMapper.INSTANCE.tenantToTenantInfo(tenant);
    }

    private void checkReadPermissionForTenant(Long tenantId) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        IdentifiersSet identifiers = authorizationFacade
            .getAuthorizedIdentifiers("CLUSTER", String.valueOf(tenant.getClusterId()), "TENANT", "READ");
        List<Long> authorizedIds = AuthorizationHelper
            .filterAuthorizedIds(identifiers, Collections.singletonList(tenantId));
        ExceptionUtils.require(CollectionUtils.isNotEmpty(authorizedIds),
            ErrorCodes.IAM_OPERATION_NOT_PERMITTED);
    }

    /**
     * When no items are given, tenantIds must be non-empty and each id becomes an item with no
     * service name. Items that are already present are left unchanged, and tenantIds is ignored.
     */
    private void fitBatchFailoverParam(BatchFailoverTenantParam param) {
        if (CollectionUtils.isEmpty(param.getFailoverTenantItemList())) {
            ExceptionUtils.require(CollectionUtils.isNotEmpty(param.getTenantIds()),
                COMMON_ILLEGAL_ARGUMENT, "tenantIds");
            param.setFailoverTenantItemList(param.getTenantIds().stream()
                .map(id -> BatchFailoverTenantParam.FailoverTenantItem.builder()
                    .tenantId(id).build()).collect(Collectors.toList()));
        }
    }

    /**
     * Two passes. First, a non-empty service name requested by more than one item is rejected;
     * empty names all group under "" and are exempt. Example: A and B both ask for "svc1" and C
     * asks for none, so "svc1" fails. Second, each requested name is checked against existing
     * names, and every conflict is reported together.
     */
    private void checkServiceNameForFailover(BatchFailoverTenantParam param,
        List<ObTenantEntity> tenantEntityList) {
        if (!versionSupportServiceName(tenantEntityList.get(0))) {
            return;
        }
        List<BatchFailoverTenantParam.FailoverTenantItem> failoverTenantItems = param.getFailoverTenantItemList();
        Map<String, List<BatchFailoverTenantParam.FailoverTenantItem>> serviceNameMap =
            failoverTenantItems.stream()
                .collect(Collectors.groupingBy(
                    f -> StringUtils.isEmpty(f.getServiceName()) ? "" : f.getServiceName()));
        List<String> invalidServiceNames = new ArrayList<>();
        serviceNameMap.forEach((k, v) -> {
            if (StringUtils.isNotEmpty(k) && v.size() > 1) {
                invalidServiceNames.add(k);
            }
        });
        ExceptionUtils.require(CollectionUtils.isEmpty(invalidServiceNames),
            ErrorCodes.OB_STANDBY_TENANT_BATCH_FAILOVER_SAME_SERVICE_NAME,
            invalidServiceNames);
        Map<Long, ObTenantEntity> id2Tenants = tenantEntityList.stream()
            .collect(Collectors.toMap(ObTenantEntity::getId, t -> t));
        for (BatchFailoverTenantParam.FailoverTenantItem failoverParam : param.getFailoverTenantItemList()) {
            ObTenantEntity tenant = id2Tenants.get(failoverParam.getTenantId());
            if (StringUtils.isNotEmpty(failoverParam.getServiceName())) {
                if (serviceNameChecker.isServiceNameConflict(tenant, failoverParam.getServiceName())) {
                    invalidServiceNames.add(failoverParam.getServiceName());
                }
            }
        }

        ExceptionUtils.require(CollectionUtils.isEmpty(invalidServiceNames),
            ErrorCodes.OB_STANDBY_TENANT_SERVICE_NAME_ALREADY_EXISTS,
            invalidServiceNames);
    }

    /**
     * Builds a light TenantInfo for a standby known only from its primary's BasicTenant record,
     * with its primary set. No log restore info is set, so that field stays null unless attached
     * later.
     */
    private TenantInfo buildTenantInfo(BasicTenant tenant, TenantInfo primaryTenant) {
        TenantInfo tenantInfo = new TenantInfo();
        tenantInfo.setId(tenant.getTenantId());
        tenantInfo.setObTenantId(tenant.getObTenantId());
        tenantInfo.setName(tenant.getTenantName());
        tenantInfo.setClusterId(tenant.getClusterId());
        tenantInfo.setClusterName(tenant.getClusterName());
        tenantInfo.setBasicPrimaryTenant(BasicTenant.fromTenantInfo(primaryTenant));
        tenantInfo.setRole(tenant.getRole());
        tenantInfo.setStatus(tenant.getStatus());
        tenantInfo.setObVersion(tenant.getObVersion());
        tenantInfo.setLogTransportMode(tenant.getLogTransportMode());
        if (tenant.getOcpCluster() != null) {
            tenantInfo.setOcpClusterView(tenant.getOcpCluster());
        }
        return tenantInfo;
    }

    /**
     * Checks, in order: roles and relation, protection-mode version support on both clusters,
     * NETWORK transport, NORMAL status on both tenants, recovery delay for stronger modes, sync
     * delay, the write-standby-log settings for MAXIMUM_AVAILABILITY, and finally that the live
     * mode differs from the target.
     */
    private void modifyProtectionModePreCheck(ObTenantEntity primaryTenant, ObTenantEntity standbyTenant,
        TenantProtectionMode targetMode) {

        // 1. Validate primary tenant role
        ExceptionUtils.require(TenantRole.PRIMARY.equals(primaryTenant.getRole()),
                ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID, primaryTenant.getName(), primaryTenant.getRole());
        // The standby's recorded primary must be this exact tenant, by id.
        ExceptionUtils.require(standbyTenant.getPrimaryTenant() != null
                        && standbyTenant.getPrimaryTenant().getId().equals(primaryTenant.getId()),
                OB_STANDBY_NOT_PRIMARY_STANDBY_RELATION, primaryTenant.getName(), standbyTenant.getName());

        // 2. Validate ob version
        String primaryObVersion = primaryTenant.getObCluster().getObVersion();
        ExceptionUtils.require(versionSupportProtectionMode(primaryObVersion), ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID,
                primaryTenant.getObCluster().getName(), primaryTenant.getObCluster().getObClusterId(),
                "4.4.2.1");
        String standbyObVersion = standbyTenant.getObCluster().getObVersion();
        ExceptionUtils.require(versionSupportProtectionMode(standbyObVersion), ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID,
                standbyTenant.getObCluster().getName(), standbyTenant.getObCluster().getObClusterId(),
                "4.4.2.1");

        // Only NETWORK standbys can have their protection mode changed.
        LogTransportMode logTransportMode = standbyTenant.getLogTransportMode();
        ExceptionUtils.require(LogTransportMode.NETWORK.equals(logTransportMode),
                OB_STANDBY_MODIFY_PROTECTION_LOG_TRANSPORT_MODE_NOT_SUPPORT);

        // 3. Validate tenant status
        ExceptionUtils.require(TenantStatus.NORMAL.equals(primaryTenant.getStatus()),
                OB_TENANT_STATUS_NOT_NORMAL, primaryTenant.getName());
        ExceptionUtils.require(TenantStatus.NORMAL.equals(standbyTenant.getStatus()),
                OB_TENANT_STATUS_NOT_NORMAL, standbyTenant.getName());

        // 4. Check recover delay
        if (!TenantProtectionMode.MAXIMUM_PERFORMANCE.equals(targetMode)) {
            TenantOperator standbyOperator = obOperatorFactory.createTenantOperator(standbyTenant.getClusterId());
            ObLogRestoreSource restoreSource = standbyOperator.getLogRestoreSource(standbyTenant.getObTenantId());
            Long recoveryDelay = restoreSource.getRecoveryDelay();
            if (recoveryDelay != null && recoveryDelay > 0L) {
                StandbyRecoveryDelayUtils.validateProtectionMode(targetMode);
            }
        }

        // 5. Check for standby tenant sync time
        Long delayTime = tenantOperatorHelper.getStandbyTenantSyncDelayTime(standbyTenant.getId()).orElse(null);
        // An unknown delay passes. A known delay must be strictly below the threshold; for
        // example, a delay of 30 with a threshold of 30 fails.
        if (delayTime != null) {
            Long delayThreshold = propertyManager.getStandbyTenantDelayThreshold();
            ExceptionUtils.require(delayTime < delayThreshold, OB_STANDBY_TENANT_SYNC_DELAY_TIME_OVER_LIMITED,
                    standbyTenant.getName(), delayTime, delayThreshold);
        }

        // 6. if target mode is maximum availability, check write standby log timeout property
        if (TenantProtectionMode.MAXIMUM_AVAILABILITY.equals(targetMode)) {
            Integer timeoutSeconds = propertyManager.getWriteStandbyLogTimeoutSeconds();
            // The timeout must be between 10 and 1200 seconds inclusive, so 10 and 1200 pass and 9
            // fails. The health check interval must be above 0.
            ExceptionUtils.require(timeoutSeconds != null && timeoutSeconds >= 10 && timeoutSeconds <= 1200,
                    OB_STANDBY_WRITE_LOG_TIMEOUT_SECONDS_OUT_OF_RANGE, timeoutSeconds);

            // 7. if target mode is maximum availability, check write standby log health check interval property
            Integer healthCheckIntervalSeconds = propertyManager.getWriteStandbyLogHealthCheckIntervalSeconds();
            ExceptionUtils.require(healthCheckIntervalSeconds != null && healthCheckIntervalSeconds > 0,
                    OB_STANDBY_WRITE_LOG_HEALTH_CHECK_INTERVAL_INVALID,
                    healthCheckIntervalSeconds);
        }

        Long clusterId = primaryTenant.getClusterId();
        TenantOperator tenantOperator = obOperatorFactory.createTenantOperator(clusterId);
        ObTenant tenant = tenantOperator.getTenant(primaryTenant.getObTenantId());
        // Fails when the primary's live mode is unknown or already equals the target, so a no-op
        // change is rejected.
        ExceptionUtils.require(tenant.getProtectionMode() != null && !tenant.getProtectionMode().equals(targetMode),
                ErrorCodes.OB_STANDBY_PROTECTION_MODE_INVALID,
                tenant.getProtectionMode());
    }

    /**
     * Returns the primary's id when the standby can be rebuilt: it has a primary, both tenants are
     * NORMAL, and the standby has no standbys of its own. This checks summary data only, without
     * permission or version checks.
     */
    @Override
    public Long checkRebuildStandbyTenantPreconditions(Long standbyTenantId) {
        TenantInfo standbyTenant = tenantService.getTenantInfo(standbyTenantId);
        BasicTenant primaryTenant = standbyTenant.getBasicPrimaryTenant();

        ExceptionUtils.require(primaryTenant != null, ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND,
                standbyTenantId);
        ExceptionUtils.require(TenantStatus.NORMAL.equals(standbyTenant.getStatus()),
                OB_TENANT_STATUS_NOT_NORMAL, standbyTenant.getName());
        ExceptionUtils.require(TenantStatus.NORMAL.equals(primaryTenant.getStatus()),
                OB_TENANT_STATUS_NOT_NORMAL, primaryTenant.getTenantName());
        ExceptionUtils.require(CollectionUtils.isEmpty(standbyTenant.getBasicStandbyTenantList()),
                OB_TENANT_STILL_HAVE_STANDBY_TENANT,
                standbyTenant.getName());
        return primaryTenant.getTenantId();
    }

    /**
     * Stricter than the variant above: it also needs the STANDBY role, checks that
     * standbyClusterId is the standby's cluster, requires UPDATE permission on both tenants, and
     * requires both clusters to be newer than 4.2.0.0. It returns the primary's id.
     */
    @Override
    public Long checkRebuildStandbyTenantCreationPreconditions(Long standbyClusterId, Long standbyTenantId) {
        TenantInfo standbyTenant = tenantService.getTenantInfo(standbyTenantId);
        BasicTenant primaryTenant = standbyTenant.getBasicPrimaryTenant();

        ExceptionUtils.require(primaryTenant != null, ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND,
                standbyTenantId);
        ExceptionUtils.require(TenantRole.STANDBY.equals(standbyTenant.getRole()),
                OB_STANDBY_TENANT_ROLE_INVALID, standbyTenant.getName());
        ExceptionUtils.require(Objects.equals(standbyClusterId, standbyTenant.getClusterId()),
                COMMON_ILLEGAL_ARGUMENT, "standbyClusterId");
        ExceptionUtils.require(TenantStatus.NORMAL.equals(standbyTenant.getStatus()),
                OB_TENANT_STATUS_NOT_NORMAL, standbyTenant.getName());
        ExceptionUtils.require(TenantStatus.NORMAL.equals(primaryTenant.getStatus()),
                OB_TENANT_STATUS_NOT_NORMAL, primaryTenant.getTenantName());
        ExceptionUtils.require(CollectionUtils.isEmpty(standbyTenant.getBasicStandbyTenantList()),
                OB_TENANT_STILL_HAVE_STANDBY_TENANT, standbyTenant.getName());

        List<Long> tenantIds = Arrays.asList(standbyTenantId, primaryTenant.getTenantId());
        resourceFilterHelper.validateResourcesAccessible("TENANT:UPDATE", tenantIds, id -> id);
        ObTenantEntity standbyEntity = tenantDaoManager.nullSafeGetTenant(standbyTenantId);
        ObTenantEntity primaryEntity = tenantDaoManager.nullSafeGetTenant(primaryTenant.getTenantId());
        ClusterValidateUtils.validateClusterVersionAfter(standbyEntity.getObCluster(), "4.2.0.0");
        ClusterValidateUtils.validateClusterVersionAfter(primaryEntity.getObCluster(), "4.2.0.0");
        return primaryTenant.getTenantId();
    }

    /**
     * Requires the STANDBY role, then works out the restore status from the live cluster and
     * requires it to be NORMAL.
     */
    @Override
    public void verifyStandbyTenantLogSyncNormal(Long standbyTenantId) {
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(standbyTenantId);
        ExceptionUtils.require(TenantRole.STANDBY.equals(standby.getRole()),
                OB_STANDBY_TENANT_ROLE_INVALID, standby.getName());

        ObClusterEntity cluster = standby.getObCluster();
        TenantOperator tenantOperator = obOperatorFactory.createTenantOperator(standby.getClusterId());
        ObTenant obTenant = tenantOperator.getTenant(standby.getObTenantId());

        TenantRestoreStatus status;
        if (versionAfter(cluster.getObVersion(), "4.2.0.0")) {
            List<ObLsLogRestoreStatus> logRestoreStatus = tenantOperator.getLogRestoreStatus(standby.getObTenantId());
            status = TenantRestoreStatus.fromObLsLogRestoreStatusList(logRestoreStatus);
        } else if (versionAfter(cluster.getObVersion(), "4.1.0.0")) {
            Long recoveryUntilScn = obTenant.getRecoveryUntilScn();
            Long syncScn = obTenant.getSyncScn();
            status = (syncScn >= recoveryUntilScn) ? TenantRestoreStatus.SUSPEND : TenantRestoreStatus.NORMAL;
        } else {
            validateClusterVersionAfter(cluster, "4.2.0.0");
            return;
        }
        ExceptionUtils.require(TenantRestoreStatus.NORMAL.equals(status),
                ErrorCodes.OB_STANDBY_TENANT_RESTORE_STATUS_ABNORMAL,
                standby.getName());
    }
}
