/*
 * Checks whether every host of a cluster can reach a tenant's object-storage backup (COS, OSS or
 * S3 style) and records failures as invalid messages on a shared result object. The per-host work
 * happens in checkVisitable, which the helper calls back for each host and run user. That method
 * turns the backup config into bucket/key paths and builds an endpoint URL per storage type. It
 * then asks the host's agent to test each path. The completeness and validity checks are handed to
 * the helper, and this class only adds the error codes.
 */
package com.veldevel.ocp.obops.internal.tenant.component;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.backup.TestBackupStorageResult;
import com.veldevel.ocp.executor.model.backup.request.TestBackupStorageRequest;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.BackupStorageChecker;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.BackupAdvancedConfigModel;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.ObjectStorageSecretModel;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageConfigResult;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Component;

@Slf4j
@Component("objectBackupStorageChecker")
public class ObjectBackupStorageChecker implements BackupStorageChecker {

    @Resource
    private RemoteExecutorFactory remoteExecutorFactory;
    @Resource
    private ClusterDaoManager clusterDaoManager;
    @Resource
    private TenantDaoManager tenantDaoManager;
    @Resource
    private BackupStorageCheckHelper backupStorageCheckHelper;

    @Resource
    private PropertyManager propertyManager;

    @Override
    public void checkStorageVisitable(Long clusterId, BackupConfig backupConfig, TestBackupStorageConfigResult result) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        log.info("Check oss storage visitable for cluster:{}, backup config:{}", cluster.getName(), backupConfig);
        List<String> failedList = backupStorageCheckHelper.checkStorageVisitable(cluster, backupConfig,
            (host, runUser, config) -> checkVisitable(host, runUser, config));

        if (CollectionUtils.isNotEmpty(failedList)) {
            log.warn("Host list {} can't visit the backup storage.", failedList);
            backupStorageCheckHelper.addInvalidMsg(result,
                ErrorCodes.OB_STANDBY_TENANT_BACKUP_STORAGE_NOT_VISITABLE, failedList);
        }
    }

    @Override
    public void checkBackupCompletable(Long tenantId, BackupConfig backupConfig,
                                       TestBackupStorageConfigResult result, Long clusterId) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        log.info("Check backup data completable for tenant:{}, backup config:{}", tenant.getName(), backupConfig);
        Boolean completable = backupStorageCheckHelper.checkBackupCompletable(tenant, backupConfig, clusterId);
        if (!completable) {
            log.warn("Backup data of tenant:{} is not completable", tenant.getName());
            backupStorageCheckHelper.addInvalidMsg(result,
                ErrorCodes.OB_STANDBY_TENANT_PRIMARY_BACKUP_INCOMPLETE, tenant.getName());
        }
    }

    public void tryCheckBackupValid(Long tenantId, BackupConfig backupConfig,
                                    TestBackupStorageConfigResult result) {
        // Runs only for custom storage. Otherwise it returns before loading the tenant, so an
        // unknown tenant id is not looked up in that case.
        if (!backupConfig.isUseCustomStorage()) {
            log.info("No need to check backup valid because useCustomStorage is false");
            return;
        }
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        log.info("Check backup data valid for tenant:{}, backup config:{}", tenant.getName(), backupConfig);
        Boolean valid = backupStorageCheckHelper.tryCheckBackupValid(tenant, backupConfig);
        if (!valid) {
            log.warn("Backup data is not match with tenant:{}", tenant.getName());
            backupStorageCheckHelper.addInvalidMsg(result,
                ErrorCodes.OB_STANDBY_TENANT_PRIMARY_BACKUP_NOT_MATCH);
        }
    }

    /**
     * Returns true only if every path passes. It returns false on the first path the agent reports
     * as unsuccessful, skipping the rest. Any exception, including a URI rejected by
     * ObjectStoragePath.fromUri or a missing secret model, is logged and turned into false rather
     * than thrown.
     */
    public Boolean checkVisitable(HostEntity host, String runUser, BackupConfig backupConfig) {
        try {
            TestBackupStorageRequest request = new TestBackupStorageRequest();
            request.setBackupStorageType(backupConfig.getBackupStorageType().getValue());
            ObjectStorageSecretModel ossSecret = backupConfig.getOssSecretModel();
            request.setAccessKeyId(ossSecret.getAccessKeyId());
            request.setAccessKeySecret(ossSecret.getAccessKeySecret());
            // Uses the first value of the first "addressing_model" advanced config that has
            // values. With no such entry, or only entries with empty values, the model is null.
            request.setAddressingModel(CollectionUtils.emptyIfNull(backupConfig.getAdvancedConfigList()).stream()
                .filter(config -> "addressing_model".equals(config.getName()))
                .map(BackupAdvancedConfigModel::getValues)
                .filter(CollectionUtils::isNotEmpty)
                .map(values -> values.get(0))
                .findFirst().orElse(null));
            List<ObjectStoragePath> pathList = getPathList(backupConfig);
            // One agent executor and one request object are reused for all paths. Credentials and
            // addressing model are set once above, and the path-specific fields are overwritten on
            // each pass.
            AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(host.getId());
            for (ObjectStoragePath path : pathList) {
                log.info("Begin to check path:{} visitable of host: {}", path, host.getInnerIpAddress());
                request.setAccessDomainName(buildAccessDomainName(backupConfig.getBackupStorageType(),
                    path.getBucketName(), ossSecret.getEndpoint()));
                request.setBucketName(path.getBucketName());
                request.setObjectName(path.getKey());
                request.setRegion(ossSecret.getRegion());
                TestBackupStorageResult result = agentExecutor.testBackupStorage(request);
                if (!result.isSuccessful()) {
                    return false;
                }
                log.info("Success to check path:{} visitable of host:{}", path, host.getInnerIpAddress());
            }
        } catch (Exception ex) {
            log.warn("Failed to check oss visitable of host address:{}", host.getInnerIpAddress(), ex);
            return false;
        }
        return true;
    }

    private String buildAccessDomainName(BackupStorageType storageType, String bucketName, String endpoint) {
        if (storageType == BackupStorageType.BACKUP_STORAGE_S3) {
            if (!(StringUtils.startsWithIgnoreCase(endpoint, Protocol.HTTP.toString())
                || StringUtils.startsWithIgnoreCase(endpoint, Protocol.HTTPS.toString()))) {
                // This branch only runs when the endpoint has no http/https prefix, so getProtocol
                // always falls through to the configured default here.
                return StringUtils.toRootLowerCase(getProtocol(endpoint).toString()) + "://" + endpoint;
            } else {
                return endpoint;
            }
        } else if (storageType == BackupStorageType.BACKUP_STORAGE_COS) {
            if (!(StringUtils.startsWithIgnoreCase(endpoint, Protocol.HTTP.toString())
                || StringUtils.startsWithIgnoreCase(endpoint, Protocol.HTTPS.toString()))) {
                return StringUtils.toRootLowerCase(getProtocol(endpoint).toString()) + "://" +
                    bucketName + "." + endpoint;
            } else {
                String[] arr = StringUtils.splitByWholeSeparator(endpoint, "://");
                return StringUtils.toRootLowerCase(arr[0]) + "://" + bucketName + "." + arr[1];
            }
        } else {
            return endpoint;
        }
    }

    public Protocol getProtocol(String endpoint) {
        // HTTPS is checked first because "https" also starts with "http"
        if (StringUtils.startsWithIgnoreCase(endpoint, Protocol.HTTPS.toString())) {
            return Protocol.HTTPS;
        }
        if (StringUtils.startsWithIgnoreCase(endpoint, Protocol.HTTP.toString())) {
            return Protocol.HTTP;
        }
        return this.propertyManager.isInvokeSdkHttps() ? Protocol.HTTPS : Protocol.HTTP;
    }

    /**
     * The storage URL is always checked. Data and log backup URLs are added only when the config
     * does not come from a backup strategy. Empty entries are dropped before parsing, so an unset
     * URL is skipped rather than rejected by fromUri.
     */
    private List<ObjectStoragePath> getPathList(BackupConfig backupConfig) {
        List<String> pathList = Lists.newArrayList();
        pathList.add(backupConfig.getSanitizedCompleteStorageUrl());
        if (!backupConfig.isFromBackupStrategy()) {
            pathList.add(backupConfig.getSanitizedCompleteDataBackupUrl());
            pathList.add(backupConfig.getSanitizedCompleteLogBackupUrl());
        }
        return pathList.stream()
            .filter(org.apache.commons.lang3.StringUtils::isNotEmpty)
            .map(ObjectStoragePath::fromUri)
            .collect(Collectors.toList());
    }

    public static enum Protocol {
        HTTP,
        HTTPS;
    }

    @Getter
    public static final class ObjectStoragePath {
        /**
         * Group 2 is the bucket, which runs up to the first slash. Group 4 is the key without one
         * trailing slash, matched lazily. The scheme prefix is optional, and any of the three is
         * accepted whatever the storage type.
         */
        private final static Pattern URI_PATTERN = Pattern.compile("^(cos://|oss://|s3://)?([^/]+)(/(.*?)/?)?$");
        private final String bucketName;
        private final String key;

        public ObjectStoragePath(String bucketName, String key) {
            this.bucketName = StringUtils.strip(bucketName, "/");
            this.key = StringUtils.strip(key, "/");
        }

        public static ObjectStoragePath fromUri(String uri) {
            Matcher matcher = URI_PATTERN.matcher(uri);
            boolean matches = matcher.matches();
            Validate.isTrue(matches, "invalid cos uri: %s", uri);
            String bucketName = matcher.group(2);
            String key = Optional.ofNullable(matcher.group(4)).orElse("");
            return new ObjectStoragePath(bucketName, key);
        }

    }
}
