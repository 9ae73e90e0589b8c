/*
 * Resolves where a tenant's backups live, starts a full physical backup, and reads recoverable
 * time ranges and backup metadata back out of backup storage. Storage settings come first from the
 * tenant's priority backup strategy through getStorageConfigFromStrategy and buildBackupConfig,
 * and only then from the tenant's log-backup row in metadb. Recoverable-section queries go one of
 * two ways. With an explicit custom-storage config, getConnectInfo builds credentials and the
 * cluster's host list so the storage paths can be parsed directly. Otherwise the backup facade is
 * asked by tenant, and both paths end in the same last-RECOVERABLE-section picker. The component
 * holds no mutable state of its own; all state lives in the injected services and repositories.
 */
package com.veldevel.ocp.obops.internal.tenant.component;

import com.veldevel.backup.core.data.model.TenantBackupFormatInfo;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.ocp.backup.BackupInfoService;
import com.veldevel.ocp.backup.BackupOperationFacade;
import com.veldevel.ocp.backup.BackupStrategyService;
import com.veldevel.ocp.backup.enums.BackupDimension;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.enums.ObRecoverableSectionItemType;
import com.veldevel.ocp.backup.model.LatestSevenDaysAggregation;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.ObRecoverableInfoAggregation;
import com.veldevel.ocp.backup.model.ObRecoverableSectionItem;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.dto.BackupAdvancedConfigInfo;
import com.veldevel.ocp.backup.model.dto.CosAccessKey;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.ObjectStorageAccessKey;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.OssAccessKey;
import com.veldevel.ocp.backup.model.dto.S3AccessKey;
import com.veldevel.ocp.backup.model.dto.request.BackupNowParam;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.ObTenantBackupInfo;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.CopyUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.BackupAdvancedConfigDto;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantLogBackupStorageEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObjectStorageSecretDto;
import com.veldevel.ocp.core.metadb.repo.ob.repository.LogBackupStorageRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.BackupAdvancedConfigModel;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.ObjectStorageSecretModel;
import com.veldevel.ocp.obops.util.BackupUtils;
import com.veldevel.ocp.obsdk.accessor.database.model.BackupStorageInfo;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import jakarta.annotation.Resource;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TenantBackupHelper {

    @Resource
    private TenantDaoManager tenantDaoManager;

    /**
     * Holds at most one log-backup storage row per tenant; getLogBackupConfig falls back to it
     * when no strategy supplies storage, and saveLogBackupStorageInfo updates it in place.
     */
    @Resource
    private LogBackupStorageRepository logBackupStorageRepository;

    @Resource
    private BackupStrategyService backupStrategyService;

    /**
     * Backup facade used both to submit the immediate backup in startFullBackup and to parse
     * tenant backup info by tenant when no custom storage config is supplied.
     */
    @Resource
    private BackupOperationFacade proxyBackupServiceImpl;

    @Resource
    private TaskInstanceManager taskInstanceManager;

    @Resource
    private BackupInfoService backupInfoService;

    @Resource
    private ClusterDaoManager clusterDaoManager;

    /**
     * Used only by parseInnerLogBackupConfig, to query the running cluster itself rather than the
     * metadb or strategy records.
     */
    @Resource
    private SystemObOperatorFactory systemObOperatorFactory;

    /**
     * Asks the tenant's cluster for the log-backup destination currently configured inside the
     * database, using the tenant's database-side id (getObTenantId) rather than the platform id.
     * Returns empty when the cluster reports no storage info.
     */
    public Optional<BackupConfig> parseInnerLogBackupConfig(Long tenantId) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        TenantOperator tenantOperator = systemObOperatorFactory.createTenantOperator(tenant.getClusterId());
        BackupStorageInfo storageInfo = tenantOperator.getLogBackupStorageInfo(tenant.getObTenantId());
        return storageInfo == null ? Optional.empty() : Optional.of(BackupUtils.buildBackupConfig(storageInfo));
    }


    /**
     * get the log backup configuration and supports compatibility with old configurations.
     */
    public Optional<BackupConfig> getLogBackupConfig(Long tenantId) {
        // The strategy takes precedence, so the metadb row is read only when there is no strategy
        // or the strategy has no storage config.
        BackupConfig config = getLogBackupConfigFromStrategy(tenantId).orElse(null);
        if (config != null) {
            ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
            // buildBackupConfig marks strategy configs as non-custom, so this overrides that to
            // true. Callers such as getLastRecoverableSection then use the derived log URL as an
            // explicit path instead of asking the facade. The URL is formatted from the sanitized
            // storage URL plus the tenant entity.
            config.setLogBackupUrl(BackupUtils.formatLogBackupUrl(config.getSanitizedStorageUrl(), tenantEntity));
            config.setUseCustomStorage(true);
        } else {
            ObTenantLogBackupStorageEntity storageEntity =
                    logBackupStorageRepository.findByTenantId(tenantId).orElse(null);
            if (storageEntity == null) {
                return Optional.empty();
            }
            config = new BackupConfig();
            config.setUseCustomStorage(true);
            config.setLogBackupUrl(storageEntity.getLogBackupStorageUrl());
            config.setBackupStorageType(storageEntity.getStorageType());
            // Credentials are copied only for non-file storage; for file storage ossSecretModel is
            // left unset.
            if (config.getBackupStorageType().notFile()) {
                config.setOssSecretModel(
                        ObjectStorageSecretModel.fromObjectStorageSecretDto(storageEntity.getObjectStorageSecretDto()));
            }
            config.setAdvancedConfigList(BackupAdvancedConfigModel.fromBackupAdvancedConfigDtos(storageEntity.getAdvancedConfigList()));
        }
        return Optional.of(config);
    }

    /**
     * Builds the data-storage config from the strategy and ignores the log storage mode, so an
     * independent log destination is never reflected here.
     */
    public Optional<BackupConfig> getBackupConfigFromStrategy(Long tenantId) {
        return getStorageConfigFromStrategy(tenantId)
                .map(ObBackupServiceStorageConfig::getObBackupStorageBaseInfo)
                .map(this::buildBackupConfig);
    }

    /**
     * Captures data and log storage together from a single strategy read. A null log storage mode
     * is reported as SAME_AS_DATA. In that case logBackupConfig stays null and consumers must
     * reuse dataBackupConfig for logs.
     */
    public Optional<BackupStorageConfigSnapshot> getBackupStorageConfigFromStrategy(Long tenantId) {
        return getStorageConfigFromStrategy(tenantId).map(storageConfig -> {
            LogStorageMode logStorageMode = storageConfig.getLogStorageMode() == null
                    ? LogStorageMode.SAME_AS_DATA : storageConfig.getLogStorageMode();
            BackupConfig logBackupConfig = null;
            if (logStorageMode == LogStorageMode.INDEPENDENT) {
                // For INDEPENDENT mode this validates the separate log storage and may throw a
                // parameter-invalid error before the snapshot is built.
                logBackupConfig = buildBackupConfig(resolveEffectiveLogStorage(storageConfig));
                ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
                logBackupConfig.setLogBackupUrl(BackupUtils.formatLogBackupUrl(logBackupConfig.getSanitizedStorageUrl(), tenantEntity));
                logBackupConfig.setUseCustomStorage(true);
            }
            return BackupStorageConfigSnapshot.builder()
                    .dataBackupConfig(buildBackupConfig(storageConfig.getObBackupStorageBaseInfo()))
                    .logStorageMode(logStorageMode)
                    .logBackupConfig(logBackupConfig)
                    .build();
        });
    }

    /**
     * Returns false both when no priority strategy exists and when the strategy is logical. The
     * cluster id is taken from the tenant's cluster entity here, rather than from getClusterId.
     */
    public boolean hasPhysicalBackupStrategy(Long tenantId) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        ObBackupObject backupObject = new ObBackupObject(tenant.getObCluster().getId(), tenantId);
        OcpBackupStrategy strategy = backupStrategyService.getPriorityStrategy(backupObject);
        return strategy != null && strategy.isPhysical();
    }

    private Optional<BackupConfig> getLogBackupConfigFromStrategy(Long tenantId) {
        return getStorageConfigFromStrategy(tenantId)
                .map(this::resolveEffectiveLogStorage)
                .map(this::buildBackupConfig);
    }

    /**
     * The lookup object always carries the TENANT dimension together with the tenant's cluster id.
     * The result is empty when no strategy applies or when the strategy carries no storage config.
     */
    private Optional<ObBackupServiceStorageConfig> getStorageConfigFromStrategy(Long tenantId) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ObBackupObject param = new ObBackupObject();
        param.setTenantId(tenantId);
        param.setClusterId(tenantEntity.getClusterId());
        param.setBackupDimension(BackupDimension.TENANT);
        OcpBackupStrategy strategy = backupStrategyService.getPriorityStrategy(param);
        if (strategy == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(strategy.getObBackupServiceStorageConfig());
    }

    /**
     * Picks the storage that log backups really use. A null or SAME_AS_DATA mode returns the data
     * storage unchanged. Any other mode must be INDEPENDENT and must have non-null log storage of
     * FILE or S3 type. For example, INDEPENDENT with OSS log storage fails the type check with
     * BACKUP_COMMON_REQUEST_PARAMETER_INVALID. A runtime failure from validate() is rewrapped with
     * the same error code and field name, so callers see one consistent parameter error.
     */
    private ObBackupStorageBaseInfo resolveEffectiveLogStorage(
            ObBackupServiceStorageConfig storageConfig) {
        if (storageConfig.getLogStorageMode() == null
                || storageConfig.getLogStorageMode() == LogStorageMode.SAME_AS_DATA) {
            return storageConfig.getObBackupStorageBaseInfo();
        }
        ExceptionUtils.require(storageConfig.getLogStorageMode() == LogStorageMode.INDEPENDENT,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "logStorageMode");
        ObBackupStorageBaseInfo logStorage = storageConfig.getLogBackupStorageBaseInfo();
        ExceptionUtils.require(logStorage != null, ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "logBackupStorageBaseInfo");
        ExceptionUtils.require(logStorage.getBackupStorageType() == BackupStorageType.BACKUP_STORAGE_FILE
                        || logStorage.getBackupStorageType() == BackupStorageType.BACKUP_STORAGE_S3,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                "logBackupStorageBaseInfo.backupStorageType");
        try {
            logStorage.validate();
        } catch (RuntimeException e) {
            throw new UnexpectedException(e, ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID,
                    "logBackupStorageBaseInfo");
        }
        return logStorage;
    }

    /**
     * Converts strategy storage info into the tenant-side model and always marks it as coming from
     * the strategy with useCustomStorage false. The storage type is mapped across enum types
     * through its value, and credentials are copied only when an access key is present. The
     * advanced config list is converted by a JSON round trip, which relies on the two model
     * classes sharing field names.
     */
    private BackupConfig buildBackupConfig(ObBackupStorageBaseInfo storageBaseInfo) {
        BackupConfig config = new BackupConfig();
        config.setUseCustomStorage(false);
        config.setFromBackupStrategy(true);
        config.setStorageUrl(storageBaseInfo.getStorageUrl());
        config.setBackupStorageType(BackupStorageType.fromValue(storageBaseInfo.getBackupStorageType().getValue()));
        ObjectStorageAccessKey accessKey = storageBaseInfo.getObjectStorageAccessKey();
        if (accessKey != null) {
            config.setOssSecretModel(
                    ObjectStorageSecretModel.builder()
                            .accessKeySecret(accessKey.getAccessKeySecret())
                            .accessKeyId(accessKey.getAccessKeyId())
                            .endpoint(accessKey.getEndpoint())
                            .appId(accessKey.getAppId())
                            .region(accessKey.getRegion())
                            .build());
        }
        List<BackupAdvancedConfigModel> advancedConfigList = JsonUtils
                .fromJsonList(
                        JsonUtils.toJsonString(storageBaseInfo.getAdvancedConfigList()),
                        BackupAdvancedConfigModel.class);
        config.setAdvancedConfigList(advancedConfigList);
        return config;
    }

    /**
     * Fails before submitting when there is no strategy or no storage config, and also when the
     * strategy is logical. Otherwise it submits an asynchronous full physical backup that keeps
     * log backup running. The request carries a JSON deep copy of the strategy's storage config so
     * the facade cannot alter the strategy object. The first task id found across all result
     * entries is used; a response with no task id raises IllegalStateException.
     */
    public TaskInstance startFullBackup(Long tenantId) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        ObBackupObject backupObject = new ObBackupObject(tenant.getObCluster().getId(), tenantId);
        OcpBackupStrategy strategy = backupStrategyService.getPriorityStrategy(backupObject);
        ExceptionUtils.require(strategy != null && strategy.getObBackupServiceStorageConfig() != null,
                ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET, tenantId);
        ExceptionUtils.require(strategy.isPhysical(), ErrorCodes.BACKUP_LOGICAL_NOT_SUPPORT_TENANT_BACKUP);
        BackupCommonResponse response = proxyBackupServiceImpl.backupNow(BackupNowParam.builder()
                .obBackupObject(backupObject)
                .backupMode(BackupMode.PHYSICAL_BACKUP)
                .dataBackupMode(DataBackupMode.FULL_BACKUP)
                .obBackupServiceStorageConfig(
                        CopyUtils.deepCopyByJson(strategy.getObBackupServiceStorageConfig()))
                .async(true)
                .keepLogRunning(true)
                .build());
        Long taskId = response.getBackupObjectOpsResultList().stream()
                .flatMap(result -> result.getTaskIdList().stream())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("backup now did not return a task id"));
        // The returned instance lets the caller track the asynchronous backup task.
        return taskInstanceManager.getTaskInstance(taskId);
    }


    /**
     * The maximum recoverable time is the end time of the real recoverable interval of the last
     * recoverable section; it is empty whenever no such section is found.
     */
    public Optional<OffsetDateTime> getTenantMaxRecoverableTime(Long tenantId, BackupConfig backupConfig,
            Long clusterId) {
        return getLastRecoverableSection(tenantId, backupConfig, clusterId)
                .map(section -> section.getRealRecoverableTimeInterval().getEndTime());
    }

    /**
     * get last recoverable Section.
     * 
     * @param tenantId tenant id
     * @param backupConfig backupConfig, may be null
     * @param clusterId ClusterId
     * @return Last section
     */
    public Optional<ObRecoverableSectionItem> getLastRecoverableSection(Long tenantId, BackupConfig backupConfig,
            Long clusterId) {

        // Storage paths are parsed directly only for a non-null config marked as custom storage. A
        // null config or a strategy-derived config falls through to the facade lookup by tenant.
        // In the custom case both the log URL and the data URL must be non-empty.
        if (backupConfig != null && backupConfig.isUseCustomStorage()) {
            ExceptionUtils.require(StringUtils.isNotEmpty(backupConfig.getLogBackupUrl()),
                    ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "logBackupUrl");
            ExceptionUtils.require(StringUtils.isNotEmpty(backupConfig.getDataBackupUrl()),
                    ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "dataBackupUrl");
            Path logBackupPath = Paths.get(backupConfig.getLogBackupUrl());
            Path dataBackPath = Paths.get(backupConfig.getDataBackupUrl());
            // One connect info serves both paths, so the data and log storage share a type and
            // credentials here; a null clusterId means the tenant's own cluster.
            RemoteBackupStorageConnectInfo connectInfo = getConnectInfo(tenantId, backupConfig, clusterId);

            ObTenantBackupInfo backupInfo = backupInfoService
                    .parseObTenantBackupInfoAfterV4(dataBackPath, logBackupPath, QueryTimeScope.defaultScope(),
                            connectInfo);
            return getLastRecoverableSection(backupInfo);
        }
        return getLastRecoverableSection(tenantId);
    }

    /**
     * Variant for separate data and log destinations; each config supplies only its own URL, and
     * both must be non-null with that URL non-empty.
     */
    public Optional<ObRecoverableSectionItem> getLastRecoverableSection(Long tenantId,
            BackupConfig dataBackupConfig, BackupConfig logBackupConfig, Long clusterId) {
        ExceptionUtils.require(dataBackupConfig != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "dataBackupConfig");
        ExceptionUtils.require(logBackupConfig != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "logBackupConfig");
        ExceptionUtils.require(StringUtils.isNotEmpty(dataBackupConfig.getDataBackupUrl()), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "dataBackupUrl");
        ExceptionUtils.require(StringUtils.isNotEmpty(logBackupConfig.getLogBackupUrl()), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "logBackupUrl");
        Path dataBackupPath = Paths.get(dataBackupConfig.getDataBackupUrl());
        Path logBackupPath = Paths.get(logBackupConfig.getLogBackupUrl());
        RemoteBackupStorageConnectInfo dataConnectInfo = getConnectInfo(tenantId, dataBackupConfig, clusterId);
        // The identity check avoids building the connection info twice, including the cluster
        // lookup, when the caller passes one config for both roles. Distinct configs get separate
        // credentials and storage types.
        RemoteBackupStorageConnectInfo logConnectInfo = (dataBackupConfig == logBackupConfig) ? dataConnectInfo : getConnectInfo(tenantId, logBackupConfig, clusterId);
        ObTenantBackupInfo backupInfo =
                backupInfoService.parseObTenantBackupInfoAfterV4(dataBackupPath, logBackupPath, QueryTimeScope.defaultScope(), dataConnectInfo, logConnectInfo);
        return getLastRecoverableSection(backupInfo);
    }

    /**
     * Used when no custom storage is given: the facade resolves storage from the tenant's backup
     * setup, and the tenant is addressed by its platform id and cluster at TENANT dimension.
     */
    private Optional<ObRecoverableSectionItem> getLastRecoverableSection(Long tenantId) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        ObBackupObject obBackupObject = new ObBackupObject();
        obBackupObject.setTenantId(tenantEntity.getId());
        obBackupObject.setBackupDimension(BackupDimension.TENANT);
        obBackupObject.setClusterId(tenantEntity.getClusterId());
        ObTenantBackupInfo obTenantBackupInfo =
                proxyBackupServiceImpl.parseObTenantBackupInfo(obBackupObject, QueryTimeScope.defaultScope());
        return getLastRecoverableSection(obTenantBackupInfo);
    }

    /**
     * Upserts the tenant's single log-backup row. A custom config stores its log URL verbatim,
     * while any other config derives the URL from its sanitized storage URL, as getLogBackupConfig
     * does. For non-file types, ossSecretModel must be set, because its fields are read without a
     * null check. saveAndFlush writes the row to the database immediately instead of waiting for
     * the end of the transaction.
     */
    public void saveLogBackupStorageInfo(Long tenantId, BackupConfig config) {
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        String logBackupUrl;
        if (config.isUseCustomStorage()) {
            logBackupUrl = config.getLogBackupUrl();
        } else {
            logBackupUrl = BackupUtils.formatLogBackupUrl(config.getSanitizedStorageUrl(), tenantEntity);
        }
        log.info("Begin to save tenant {} log backup storage {} to metadb", tenantEntity.getName(), logBackupUrl);
        ObTenantLogBackupStorageEntity entity = logBackupStorageRepository.findByTenantId(tenantId).orElse(null);
        entity = (entity == null) ? new ObTenantLogBackupStorageEntity() : entity;
        entity.setTenantId(tenantId);
        entity.setLogBackupStorageUrl(logBackupUrl);
        entity.setStorageType(config.getBackupStorageType());
        if (config.getBackupStorageType().notFile()) {
            ObjectStorageSecretModel objectStorageSecretModel = config.getOssSecretModel();
            ObjectStorageSecretDto objectStorageSecretDto = new ObjectStorageSecretDto();
            objectStorageSecretDto.setAccessKeyId(objectStorageSecretModel.getAccessKeyId());
            objectStorageSecretDto.setEndpoint(objectStorageSecretModel.getEndpoint());
            objectStorageSecretDto.setAccessKeySecret(objectStorageSecretModel.getAccessKeySecret());
            objectStorageSecretDto.setAppId(objectStorageSecretModel.getAppId());
            objectStorageSecretDto.setRegion(objectStorageSecretModel.getRegion());
            entity.setObjectStorageSecretDto(objectStorageSecretDto);
        }
        List<BackupAdvancedConfigDto> advancedConfigList = JsonUtils
                .fromJsonList(
                        JsonUtils.toJsonString(config.getAdvancedConfigList()),
                        BackupAdvancedConfigDto.class);
        entity.setAdvancedConfigList(advancedConfigList);
        logBackupStorageRepository.saveAndFlush(entity);
        log.info("Success to save tenant {} log backup storage {} to metadb", tenantEntity.getName(), logBackupUrl);
    }

    /**
     * Reads the tenant's backup format information from the data backup path. Passing a null
     * clusterId makes getConnectInfo use the tenant's own cluster for versions and hosts.
     */
    public TenantBackupFormatInfo getTenantInfoFromBackup(Long tenantId, BackupConfig backupConfig) {
        // 从dataBackPath获取租户数据备份格式信息
        ExceptionUtils.require(StringUtils.isNotEmpty(backupConfig.getDataBackupUrl()),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "dataBackupUrl");
        Path dataBackPath = Paths.get(backupConfig.getDataBackupUrl());
        RemoteBackupStorageConnectInfo connectInfo = getConnectInfo(tenantId, backupConfig, null);

        return backupInfoService.getTenantInfoFromCustomDataPath(dataBackPath, connectInfo);
    }

    /**
     * The non-empty check uses the raw data URL, while the path actually handed to the key lookup
     * is built from the sanitized URL.
     */
    public Optional<String> getTenantTdeBackupKeyPath(Long tenantId, BackupConfig backupConfig) {
        ExceptionUtils.require(StringUtils.isNotEmpty(backupConfig.getDataBackupUrl()),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "dataBackupUrl");
        RemoteBackupStorageConnectInfo connectInfo = getConnectInfo(tenantId, backupConfig, null);
        return backupInfoService.getTdeBackupKeyPath(
                Paths.get(backupConfig.getSanitizedDataBackupUrl()), connectInfo);
    }


    /**
     * Picks the final RECOVERABLE item of the seven-day aggregation in list order and skips
     * sections of any other type. For example, items [RECOVERABLE A, non-recoverable B,
     * RECOVERABLE C] yield C. The result is empty for null backup info, a null aggregation, or no
     * recoverable items.
     */
    private Optional<ObRecoverableSectionItem> getLastRecoverableSection(ObTenantBackupInfo backupInfo) {
        if (backupInfo == null) {
            return Optional.empty();
        }
        ObRecoverableInfoAggregation recoverableInfo = backupInfo.getObRecoverableInfoAggregation();
        if (recoverableInfo == null) {
            return Optional.empty();
        }
        LatestSevenDaysAggregation daysInfo = recoverableInfo.getLatestSevenDaysAggregation();
        List<ObRecoverableSectionItem> sectionItems = daysInfo.getObRecoverableSectionItems();
        List<ObRecoverableSectionItem> recoverableSectionItems = sectionItems.stream()
                .filter(r -> r.getObRecoverableSectionItemType().equals(ObRecoverableSectionItemType.RECOVERABLE))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(recoverableSectionItems)) {
            return Optional.empty();
        }
        return Optional.ofNullable(recoverableSectionItems.get(recoverableSectionItems.size() - 1));
    }

    /**
     * Builds physical-backup connection info from a tenant-side config. Only the OSS, COS and S3
     * types attach an access key: OSS carries endpoint, id and secret, COS also carries appId, and
     * S3 also carries region. Other types, such as file storage, carry no key. These three types
     * require ossSecretModel to be set.
     */
    private RemoteBackupStorageConnectInfo getConnectInfo(Long tenantId, BackupConfig backupConfig, Long clusterId) {
        ObBackupStorageBaseInfo baseInfo = new ObBackupStorageBaseInfo();
        baseInfo.setBackupStorageType(backupConfig.getBackupStorageType());
        baseInfo.setAdvancedConfigList(JsonUtils.fromJsonList(
                JsonUtils.toJsonString(backupConfig.getAdvancedConfigList()), BackupAdvancedConfigInfo.class));
        if (BackupStorageType.BACKUP_STORAGE_OSS.equals(backupConfig.getBackupStorageType())) {
            ObjectStorageSecretModel objectStorageSecretModel = backupConfig.getOssSecretModel();
            baseInfo.setOssAccessKey(OssAccessKey.builder().endpoint(objectStorageSecretModel.getEndpoint())
                    .accessKeyId(objectStorageSecretModel.getAccessKeyId())
                    .accessKeySecret(objectStorageSecretModel.getAccessKeySecret()).build());
        } else if (BackupStorageType.BACKUP_STORAGE_COS.equals(backupConfig.getBackupStorageType())) {
            ObjectStorageSecretModel objectStorageSecretModel = backupConfig.getOssSecretModel();
            baseInfo.setCosAccessKey(CosAccessKey.builder().endpoint(objectStorageSecretModel.getEndpoint())
                    .accessKeyId(objectStorageSecretModel.getAccessKeyId())
                    .accessKeySecret(objectStorageSecretModel.getAccessKeySecret())
                    .appId(objectStorageSecretModel.getAppId()).build());
        } else if (BackupStorageType.BACKUP_STORAGE_S3.equals(backupConfig.getBackupStorageType())) {
            ObjectStorageSecretModel objectStorageSecretModel = backupConfig.getOssSecretModel();
            baseInfo.setS3AccessKey(S3AccessKey.builder().endpoint(objectStorageSecretModel.getEndpoint())
                    .accessKeyId(objectStorageSecretModel.getAccessKeyId())
                    .accessKeySecret(objectStorageSecretModel.getAccessKeySecret())
                    .region(objectStorageSecretModel.getRegion()).build());
        }
        // An explicit clusterId wins; otherwise the cluster is the tenant's own, which is how the
        // single-config helpers that pass null resolve it.
        ObClusterEntity obClusterEntity;
        if (clusterId != null) {
            obClusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        } else {
            ObTenantEntity obTenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
            obClusterEntity = obTenantEntity.getObCluster();
        }
        String obVersion = obClusterEntity.getObVersion();
        // Host ids of every server in the cluster, together with the cluster version, are passed
        // so that storage access can run from the cluster's hosts.
        List<Long> hostIdList = obClusterEntity.getServers().stream().map(ObServerEntity::getHostId).collect(Collectors.toList());
        return RemoteBackupStorageConnectInfo.physical(baseInfo, hostIdList, obVersion);
    }

    /**
     * effective data and log backup storage config taken from the backup strategy.
     */
    @Data
    @Builder
    public static class BackupStorageConfigSnapshot {
        /**
         * Always built by getBackupStorageConfigFromStrategy from the strategy's data storage.
         */
        private BackupConfig dataBackupConfig;
        /**
         * Never null: a missing mode is already normalised to SAME_AS_DATA.
         */
        private LogStorageMode logStorageMode;
        /**
         * Set only for INDEPENDENT mode, with the formatted log URL and useCustomStorage true;
         * otherwise null.
         */
        private BackupConfig logBackupConfig;
    }
}
