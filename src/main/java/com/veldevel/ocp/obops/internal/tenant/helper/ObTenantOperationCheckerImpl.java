/*
 * Runs pre-checks before a standby tenant is failed over, disconnected or switched over, and
 * collects findings into ObTenantPreCheckResult objects instead of throwing. Some checks return as
 * soon as the result turns invalid. Others keep adding items so the caller sees every problem at
 * once. The OB-side verify calls run last, and only on a result that is still valid. The batch
 * entry points first preload metadb entities, OB tenant rows and server lists into a holder made
 * for that call, then run one check per tenant or per primary on tenantOperationExecutor; any
 * lookup the holder misses falls back to a live query, and batch results list valid entries first.
 */
package com.veldevel.ocp.obops.internal.tenant.helper;

import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.common.trace.TraceDecorator;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseOption;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObLinkRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.thread.decorator.LocaleDecorator;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.McObTenantOperationAdapter;
import com.veldevel.ocp.obops.internal.tenant.component.TenantBackupHelper;
import com.veldevel.ocp.obops.internal.tenant.component.TenantOperatorHelperImpl;
import com.veldevel.ocp.obops.tenant.BackupStorageChecker;
import com.veldevel.ocp.obops.tenant.ObTenantOperationChecker;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.BasicTenant;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.SwitchoverPreCheckResult;
import com.veldevel.ocp.obops.tenant.param.SwitchoverObTenantParam;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageConfigResult;
import com.veldevel.ocp.obops.tenant.util.TenantValidateUtils;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.RestoreDataMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.ScnWithTimestamp;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantSwitchoverStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantType;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.profile.exception.CredentialMissingException;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ObTenantOperationCheckerImpl implements ObTenantOperationChecker {

    @Resource
    private UserObOperatorFactory userObOperatorFactory;
    @Resource
    private ObAccessorFactory obAccessorFactory;
    @Resource
    private TenantDaoManager tenantDaoManager;
    @Resource
    private ClusterDaoManager clusterDaoManager;
    @Resource
    private PropertyManager propertyManager;
    @Resource
    private TenantBackupHelper tenantBackupHelper;
    /**
     * Supplies the standby sync delay time and the license-option validation used by the
     * switchover checks.
     */
    @Resource
    private TenantOperatorHelperImpl tenantOperatorHelper;
    @Resource
    private OcpClusterProperty ocpClusterProperty;
    @Resource
    private ObLinkRepository obLinkRepository;
    /**
     * Consulted only when ocpClusterProperty reports multi-cluster mode, both to judge whether a
     * primary sits in the same cluster and to check a primary that the standby entity does not
     * reference.
     */
    @Resource
    private McObTenantOperationAdapter mcObTenantOperationAdapter;
    /**
     * Shared pool for both batch pre-checks: each tenant in a failover batch, and each primary in
     * a switchover batch, becomes one task on it.
     */
    @Resource
    private ThreadPoolTaskExecutor tenantOperationExecutor;

    /**
     * Failover备租户前置检查
     * - 备租户角色检查：确保当前是备租户
     * - 租户类型检查：仅允许用户租户切换
     * - 备租户连通性检查：确保备租户可以连接
     * - 集群状态检查：确保备租户集群正常运行
     * - 租户状态检查：确保备租户处于正常状态
     * - 主租户状态检查：查询引用的主租户，确保主租户处于非活跃状态
     */
    @Override
    public ObTenantPreCheckResult failoverPreCheck(ObTenantEntity tenantEntity) {
        // Passes a fresh, empty FailoverPreCheckData, so every lookup in the shared path misses
        // and falls back to a live query; this entry goes straight to failoverPreCheckWithPreData
        // without the same-cluster step that doFailoverPreCheckWithPreData runs per tenant in the
        // batch path.
        log.info("Begin failover pre-check, tenantId={}", tenantEntity.getId());
        
        // 使用单个租户的preData进行检查
        return failoverPreCheckWithPreData(tenantEntity, new FailoverPreCheckData());
    }

    /**
     * 断开与备租户连通性前置检查
     * - 备租户角色检查：确保当前是备租户
     * - 租户类型检查：仅允许用户租户切换
     * - 备租户连通性检查：确保备租户可以连接
     * - 集群状态检查：确保备租户集群正常运行
     * - 租户状态检查：确保备租户处于正常状态
     */
    @Override
    public ObTenantPreCheckResult disconnectStandbyTenantPreCheck(ObTenantEntity tenantEntity) {
        log.info("Begin disconnect pre-check, tenantId={}", tenantEntity.getId());
        // The result is seeded from the tenant entity; each check below records its findings on
        // it, and isValid is read to decide whether to continue.
        ObTenantPreCheckResult preCheckResult = ObTenantOperationChecker.initPreCheckResult(tenantEntity);

        // The operator is built for the standby's cluster and is reused later for the log stream
        // leader check.
        TenantOperator tenantOperator = userObOperatorFactory.createTenantOperator(tenantEntity.getClusterId());
        ObTenant obTenant = tenantOperator.getTenant(tenantEntity.getObTenantId());

        // Role and type checks return at once when they invalidate the result, so a primary or
        // non-user tenant gets only that single finding.
        ObTenantOperationChecker.checkTenantRoleEquals(preCheckResult, tenantEntity, TenantRole.STANDBY);
        if (!preCheckResult.isValid()) {
            return preCheckResult;
        }

        ObTenantOperationChecker.checkTenantTypeEquals(preCheckResult, obTenant, TenantType.USER);
        if (!preCheckResult.isValid()) {
            return preCheckResult;
        }

        // A strong-sync protection mode invalidates the result but does not return, so the later
        // checks still add their findings; a null protection mode adds nothing.
        checkNotInStrongSync(preCheckResult, obTenant);

        if (ObSdkUtils.versionAfter(tenantEntity.getObCluster().getObVersion(), "4.3.3.0")) {
            ObTenantOperationChecker.checkTenantRestoreDataModeEquals(preCheckResult, obTenant, RestoreDataMode.NORMAL);
            if (!preCheckResult.isValid()) {
                return preCheckResult;
            }
        }

        // From here on, connectivity, cluster status, tenant status and log stream leader findings
        // all accumulate without an early return.
        boolean standbyTenantConnectable = checkTenantConnectable(tenantEntity);
        if (!standbyTenantConnectable) {
            ObTenantOperationChecker.addInvalidPreCheckResult(preCheckResult, ErrorCodes.OB_STANDBY_TENANT_NOT_ALIVE,
                    new Object[] {tenantEntity.getName()});
        }
        ObTenantOperationChecker.checkClusterStatusEquals(preCheckResult, tenantEntity.getObCluster(),
                ObClusterStatus.RUNNING);
        checkTenantStatusEquals(preCheckResult, tenantEntity, TenantStatus.NORMAL);

        ObTenantOperationChecker.checkTenantLsHasLeader(preCheckResult, tenantOperator, tenantEntity);

        ObClusterEntity clusterEntity = tenantEntity.getObCluster();
        if (ObSdkUtils.versionAfter(clusterEntity.getObVersion(), "4.2.0.0")) {
            if (preCheckResult.isValid()) {
                doObFailoverVerify(preCheckResult, tenantEntity);
            }
        }

        log.info("End disconnect pre-check, result is {}", preCheckResult.isValid());
        return preCheckResult;
    }

    /**
     * 批量故障转移前置检查（并行执行）
     */
    @Override
    public List<ObTenantPreCheckResult> batchFailoverObTenantPreCheck(List<Long> tenantIdList) {
        // Null or empty input returns an empty mutable list rather than null.
        List<ObTenantPreCheckResult> resultList = new ArrayList<>();
        if (tenantIdList == null || tenantIdList.isEmpty()) {
            return resultList;
        }

        // 批量预加载所有需要的数据
        FailoverPreCheckData preData = preloadFailoverData(tenantIdList);

        // 并行执行 failover 预检查
        List<CompletableFuture<ObTenantPreCheckResult>> futures = new ArrayList<>();
        for (Long tenantId : tenantIdList) {
            // Each tenant runs as its own task on tenantOperationExecutor; an exception inside a
            // task only shows up at join.
            CompletableFuture<ObTenantPreCheckResult> future = CompletableFuture.supplyAsync(
                    () -> doFailoverPreCheckWithPreData(tenantId, preData), tenantOperationExecutor);
            futures.add(future);
        }

        // 等待所有任务完成并收集结果
        for (CompletableFuture<ObTenantPreCheckResult> future : futures) {
            try {
                // join wraps a task failure in CompletionException, which is logged here and the
                // tenant is dropped, so the returned list can be shorter than tenantIdList.
                resultList.add(future.join());
            } catch (Exception e) {
                log.error("Batch failover pre-check failed", e);
            }
        }

        // 按 valid 排序
        resultList.sort((a, b) -> Boolean.compare(b.isValid(), a.isValid()));
        // The sort compares b to a, which puts valid results first; List.sort is stable, so each
        // group keeps the tenantIdList order. Example: [invalid A, valid B, invalid C] becomes [B,
        // A, C].
        return resultList;
    }

    /**
     * 批量预加载 failover 前置检查所需的数据
     */
    private FailoverPreCheckData preloadFailoverData(List<Long> tenantIdList) {
        FailoverPreCheckData preData = new FailoverPreCheckData();

        // 1. 批量加载 ObTenantEntity
        List<ObTenantEntity> tenantEntities = tenantDaoManager.listTenants(tenantIdList);
        // Collectors.toMap throws IllegalStateException if listTenants returns the same id twice.
        // Ids not found in the metadb simply get no entry, and doFailoverPreCheckWithPreData then
        // loads them one at a time.
        Map<Long, ObTenantEntity> tenantEntityMap = tenantEntities.stream()
                .collect(Collectors.toMap(ObTenantEntity::getId, t -> t));
        preData.tenantEntityMap.putAll(tenantEntityMap);

        // 2. 收集所有主租户ID并批量加载主租户实体
        Set<Long> primaryTenantIds = tenantEntities.stream()
                .filter(t -> t.getPrimaryTenant() != null)
                .map(t -> t.getPrimaryTenant().getId())
                .collect(Collectors.toSet());
        // Primary tenants go into the same map under their own id, so failoverPreCheckWithPreData
        // can replace the standby's primary reference with this loaded entity.
        if (!primaryTenantIds.isEmpty()) {
            List<ObTenantEntity> primaryTenants = tenantDaoManager.listTenants(primaryTenantIds);
            for (ObTenantEntity primary : primaryTenants) {
                preData.tenantEntityMap.put(primary.getId(), primary);
            }
        }

        // 3. 按集群ID分组，批量加载 ObTenant 信息
        Map<Long, List<ObTenantEntity>> clusterIdToTenants = tenantEntities.stream()
                .collect(Collectors.groupingBy(ObTenantEntity::getClusterId));

        for (Map.Entry<Long, List<ObTenantEntity>> entry : clusterIdToTenants.entrySet()) {
            Long clusterId = entry.getKey();
            List<ObTenantEntity> tenants = entry.getValue();
            try {
                // One operator and one listTenant call per cluster replace a separate getTenant
                // call for each tenant.
                TenantOperator operator = userObOperatorFactory.createTenantOperator(clusterId);
                // OB tenants are matched by name within the cluster, then stored by cluster id and OB tenant id.
                Set<String> tenantNames = tenants.stream()
                        .map(ObTenantEntity::getName)
                        .collect(Collectors.toSet());
                // 获取集群下所有租户，只保留需要的
                List<ObTenant> obTenants = operator.listTenant();
                for (ObTenant obTenant : obTenants) {
                    // Rows are matched by tenant name within the cluster and keyed by cluster id
                    // and OB tenant id joined with a colon. For example, cluster 7 and OB tenant
                    // 1002 give "7:1002", the same format the readers build.
                    if (tenantNames.contains(obTenant.getTenantName())) {
                        preData.obTenantMap.put(clusterId + ":" + obTenant.getTenantId(), obTenant);
                    }
                }
            } catch (Exception e) {
                // A failed cluster only loses its preloaded rows; the tenants in it are fetched
                // live later in failoverPreCheckWithPreData.
                log.warn("Failed to load OB tenants for cluster {}, error: {}", clusterId, e.getMessage());
            }
        }

        // 4. 批量加载 ObClusterEntity（包括备租户和主租户的集群）
        Set<Long> allClusterIds = new HashSet<>(clusterIdToTenants.keySet());
        tenantEntities.stream()
                .filter(t -> t.getPrimaryTenant() != null)
                .forEach(t -> allClusterIds.add(t.getPrimaryTenant().getClusterId()));

        for (Long clusterId : allClusterIds) {
            try {
                preData.clusterEntityMap.put(clusterId, clusterDaoManager.nullSafeGetCluster(clusterId));
            } catch (Exception e) {
                log.warn("Failed to load cluster entity for cluster {}, error: {}", clusterId, e.getMessage());
            }
        }

        return preData;
    }

    /**
     * 使用预加载数据执行 failover 预检查
     */
    private ObTenantPreCheckResult doFailoverPreCheckWithPreData(Long tenantId, FailoverPreCheckData preData) {
        // A tenant missing from the preload falls back to tenantDaoManager.nullSafeGetTenant.
        ObTenantEntity tenantEntity = preData.tenantEntityMap.get(tenantId);
        if (tenantEntity == null) {
            tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        }

        // 快速失败检查：主备租户位于同一集群
        ObTenantPreCheckResult preCheckResult = ObTenantOperationChecker.initPreCheckResult(tenantEntity);
        // True when the standby's referenced primary has the same cluster id; in multi-cluster
        // mode the adapter can also make it true.
        boolean primaryTenantInSameCluster = tenantEntity.getPrimaryTenant() != null
                && Objects.equals(tenantEntity.getClusterId(), tenantEntity.getPrimaryTenant().getClusterId());
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            primaryTenantInSameCluster = primaryTenantInSameCluster
                    || mcObTenantOperationAdapter.isPrimaryTenantInSameCluster(tenantEntity);
        }
        // Only a STANDBY tenant whose primary is in the same cluster fails fast here. Other roles
        // go on and are rejected by the role check in failoverPreCheckWithPreData.
        if (tenantEntity.getRole() == TenantRole.STANDBY && primaryTenantInSameCluster) {
            ObTenantOperationChecker.addInvalidPreCheckResult(preCheckResult,
                    ErrorCodes.OB_STANDBY_TENANT_IN_SAME_CLUSTER_WITH_PRIMARY_TENANT, new Object[0]);
            return preCheckResult;
        }

        return failoverPreCheckWithPreData(tenantEntity, preData);
    }

    /**
     * 使用预加载数据执行 failover 前置检查
     */
    private ObTenantPreCheckResult failoverPreCheckWithPreData(ObTenantEntity tenantEntity, FailoverPreCheckData preData) {
        log.info("Begin failover pre-check with preData, tenantId={}", tenantEntity.getId());
        ObTenantPreCheckResult preCheckResult = ObTenantOperationChecker.initPreCheckResult(tenantEntity);

        // 从预加载数据获取 ObTenant，如果没有则单独获取
        ObTenant obTenant = preData.obTenantMap.get(tenantEntity.getClusterId() + ":" + tenantEntity.getObTenantId());
        // The operator is built even when the preload already holds the OB tenant, because the log
        // stream leader check and the delayed-standby check below use it.
        TenantOperator tenantOperator = userObOperatorFactory.createTenantOperator(tenantEntity.getClusterId());
        if (obTenant == null) {
            obTenant = tenantOperator.getTenant(tenantEntity.getObTenantId());
        }

        // Protection mode and level are copied before any check, so they are reported even when
        // the check stops early.
        preCheckResult.setProtectionMode(obTenant.getProtectionMode());
        preCheckResult.setProtectionLevel(obTenant.getProtectionLevel());

        ObTenantOperationChecker.checkTenantRoleEquals(preCheckResult, tenantEntity, TenantRole.STANDBY);
        if (!preCheckResult.isValid()) {
            return preCheckResult;
        }

        ObTenantOperationChecker.checkTenantTypeEquals(preCheckResult, obTenant, TenantType.USER);
        if (!preCheckResult.isValid()) {
            return preCheckResult;
        }

        if (ObSdkUtils.versionAfter(tenantEntity.getObCluster().getObVersion(), "4.3.3.0")) {
            ObTenantOperationChecker.checkTenantRestoreDataModeEquals(preCheckResult, obTenant, RestoreDataMode.NORMAL);
            if (!preCheckResult.isValid()) {
                return preCheckResult;
            }
        }

        // With a referenced primary, its service name and basic info are attached to the result,
        // and the primary must be judged not alive before the standby's own state is examined.
        ObTenantEntity primaryTenant = tenantEntity.getPrimaryTenant();
        if (primaryTenant != null) {
            preCheckResult.setPrimaryTenantServiceName(primaryTenant.getServiceName());
            preCheckResult.setPrimaryTenantInfo(BasicTenant.fromTenant(tenantEntity.getPrimaryTenant()));
            // 从预加载数据获取主租户实体
            ObTenantEntity primaryEntity = preData.tenantEntityMap.get(primaryTenant.getId());
            // When the preload lacks the primary, the reference held by the standby entity is used
            // instead, as happens in the single-tenant path where the holder is empty.
            if (primaryEntity == null) {
                primaryEntity = primaryTenant;
            }
            checkTenantNotAliveWhenFailover(preCheckResult, primaryEntity);
            if (!preCheckResult.isValid()) {
                return preCheckResult;
            }
        } else {
            // 对于非多集群模式，必须要有主租户引用
            // 对于多集群模式，允许没有引用（跨集群场景），由多集群适配器检查主租户状态
            if (!ocpClusterProperty.isMultiClusterModeEnabled()) {
                ObTenantOperationChecker.addInvalidPreCheckResult(preCheckResult,
                        ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND,
                        new Object[] {tenantEntity.getName()});
                return preCheckResult;
            }
            // 多集群模式下，备租户可能存在跨集群主备关系
            mcObTenantOperationAdapter.checkPrimaryTenantNotAliveWhenFailover(tenantEntity, preCheckResult);
            if (!preCheckResult.isValid()) {
                return preCheckResult;
            }
        }

        // Connectivity, cluster status, tenant status and log stream leader findings accumulate
        // here as in the disconnect check.
        boolean standbyTenantConnectable = checkTenantConnectable(tenantEntity);
        if (!standbyTenantConnectable) {
            ObTenantOperationChecker.addInvalidPreCheckResult(preCheckResult, ErrorCodes.OB_STANDBY_TENANT_NOT_ALIVE,
                    new Object[] {tenantEntity.getName()});
        }
        ObTenantOperationChecker.checkClusterStatusEquals(preCheckResult, tenantEntity.getObCluster(),
                ObClusterStatus.RUNNING);
        checkTenantStatusEquals(preCheckResult, tenantEntity, TenantStatus.NORMAL);

        ObTenantOperationChecker.checkTenantLsHasLeader(preCheckResult, tenantOperator, tenantEntity);

        // The delayed-standby risk only adds items through addWarningPreCheckResult, and it is
        // evaluated only while the result is still valid.
        if (preCheckResult.isValid()) {
            checkDelayedStandbyFailoverRisk(preCheckResult, tenantEntity, tenantOperator);
        }

        ObClusterEntity clusterEntity = tenantEntity.getObCluster();
        // Same version gate and validity gate as in the disconnect check.
        if (ObSdkUtils.versionAfter(clusterEntity.getObVersion(), "4.2.0.0")) {
            if (preCheckResult.isValid()) {
                doObFailoverVerify(preCheckResult, tenantEntity);
            }
        }

        log.info("End failover pre-check with preData, result is {}", preCheckResult.isValid());
        return preCheckResult;
    }

    /**
     * Failover 预加载数据结构
     */
    private static class FailoverPreCheckData {
        /**
         * Keyed by metadb tenant id; holds the requested standbys and their referenced primaries.
         */
        Map<Long, ObTenantEntity> tenantEntityMap = new ConcurrentHashMap<>();
        /**
         * Keyed by "clusterId:obTenantId"; only tenants whose names matched in their cluster's
         * listTenant result are present.
         */
        Map<String, ObTenant> obTenantMap = new ConcurrentHashMap<>();
        Map<Long, ObClusterEntity> clusterEntityMap = new ConcurrentHashMap<>();
    }

    /**
     * Warns about failing over a standby that has a recovery delay configured. It does nothing
     * when the cluster version lacks that feature, or when the delay is null, zero or negative.
     */
    private void checkDelayedStandbyFailoverRisk(ObTenantPreCheckResult preCheckResult, ObTenantEntity tenantEntity,
            TenantOperator tenantOperator) {
        if (!TenantValidateUtils.versionSupportStandbyRecoveryDelay(tenantEntity.getObCluster().getObVersion())) {
            return;
        }

        Long recoveryDelay;
        ObLogRestoreSource restoreSource;
        try {
            // A failed restore-source query is reported through addWarningPreCheckResult, not
            // addInvalidPreCheckResult, and ends this check.
            restoreSource = tenantOperator.getLogRestoreSource(tenantEntity.getObTenantId());
        } catch (Exception ex) {
            log.warn("Failed to get recovery delay for standby tenant {}, error: {}",
                    tenantEntity.getName(), ex.getMessage());
            ObTenantOperationChecker.addWarningPreCheckResult(preCheckResult,
                    ErrorCodes.OB_STANDBY_DELAYED_TENANT_FAILOVER_DELAY_QUERY_FAILED,
                    new Object[] {tenantEntity.getName()});
            return;
        }
        // A missing restore source counts as no delay.
        recoveryDelay = restoreSource == null ? null : restoreSource.getRecoveryDelay();

        if (recoveryDelay == null || recoveryDelay <= 0) {
            return;
        }

        // 延迟与时间戳均以微秒为单位
        Long recoveryDelaySeconds = recoveryDelay / 1000000L;
        // Integer division truncates: a delay of 90,500,000 µs becomes 90 seconds, and any delay
        // under 1,000,000 µs becomes 0 seconds in the warning.
        try {
            ScnWithTimestamp syncScn = tenantOperator.getSyncScnWithTimestamp(tenantEntity.getObTenantId());
            // The lag is the timestamp minus the SCN value, clamped at zero before the division.
            // For example, a difference of 3,700,000 gives 3 seconds, and a negative difference
            // gives 0.
            long recoveryPointLagSeconds = Math.max(syncScn.getTimestampUsec() - syncScn.getScn().longValue(), 0L)
                    / 1000000L;
            ObTenantOperationChecker.addWarningPreCheckResult(preCheckResult,
                    ErrorCodes.OB_STANDBY_DELAYED_TENANT_FAILOVER_RISK,
                    new Object[] {tenantEntity.getName(), recoveryDelaySeconds, recoveryPointLagSeconds});
        } catch (Exception ex) {
            // If the sync point cannot be read, a different warning is added that carries only the
            // delay in seconds.
            log.warn("Failed to get recovery point lag for delayed standby tenant {}, error: {}",
                    tenantEntity.getName(), ex.getMessage());
            ObTenantOperationChecker.addWarningPreCheckResult(preCheckResult,
                    ErrorCodes.OB_STANDBY_DELAYED_TENANT_FAILOVER_RECOVERY_POINT_UNAVAILABLE,
                    new Object[] {tenantEntity.getName(), recoveryDelaySeconds});
        }
    }

    /**
     * Adds an invalid item when the primary still looks alive. It first asks OB whether every log
     * stream of the primary lacks a leader. If that query throws, connectivity decides instead,
     * and an unreachable tenant counts as not alive.
     */
    private void checkTenantNotAliveWhenFailover(ObTenantPreCheckResult preCheckResult, ObTenantEntity tenant) {
        boolean tenantNotAlive = false;
        try {
            TenantOperator operator = userObOperatorFactory.createTenantOperator(tenant.getClusterId());
            tenantNotAlive = ObTenantOperationChecker.checkTenantAllLsNoLeader(operator, tenant.getObTenantId());
            log.info("Tenant={} all ls has no leader:{}.", tenant.getName(), tenantNotAlive);
        } catch (Exception e) {
            log.info("Can not get ls leader from ob, check tenant connectable instead.", e);
            // checkTenantConnectable rethrows CredentialMissingException, so that exception leaves
            // this method too.
            tenantNotAlive = !checkTenantConnectable(tenant);
            log.info("Tenant={} connectable:{}.", tenant.getName(), !tenantNotAlive);
        }
        // Only a tenant judged not alive passes. For example, when every log stream is leaderless,
        // tenantNotAlive is true and no item is added.
        if (!tenantNotAlive) {
            ObTenantOperationChecker.addInvalidPreCheckResult(preCheckResult,
                    ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_ALIVE, new Object[] {tenant.getName()});
        }
    }

    @Override
    public SwitchoverPreCheckResult switchoverPreCheck(SwitchoverObTenantParam param) {
        // The single-pair path uses the same preload and check code as the batch path, with a list
        // of one param.
        SwitchoverPreCheckData preData = preloadSwitchoverData(Collections.singletonList(param));
        return switchoverPreCheckWithPreData(param, preData);
    }

    /**
     * Service name and obproxy findings are added only as warnings. They are skipped entirely when
     * the primary's version does not support service names.
     */
    private void checkServiceName(ObTenantPreCheckResult checkItemHolder,
            ObTenantEntity primary, ObTenantEntity standby) {
        if (!TenantValidateUtils.versionSupportServiceName(primary)) {
            return;
        }

        // 1.检查 serviceName
        if (StringUtils.isEmpty(primary.getServiceName()) || StringUtils.isEmpty(standby.getServiceName())) {
            // An unset name on either side gives one warning, and the equality and validity checks
            // are then skipped.
            ObTenantOperationChecker.addWarningPreCheckResult(checkItemHolder,
                    ErrorCodes.OB_STANDBY_TENANT_SERVICE_NAME_NOT_SET, new Object[0]);
        } else {
            // Names are compared case-insensitively, so "svc_a" and "SVC_A" match.
            if (!StringUtils.equalsIgnoreCase(primary.getServiceName(), standby.getServiceName())) {
                ObTenantOperationChecker.addWarningPreCheckResult(checkItemHolder,
                        ErrorCodes.OB_STANDBY_TENANT_SERVICE_NAME_NOT_SAME, new Object[0]);
            }
            // This runs independently of the equality check, so names that differ and are also
            // invalid give two warnings.
            if (!primary.hasValidServiceName() || !standby.hasValidServiceName()) {
                ObTenantOperationChecker.addWarningPreCheckResult(checkItemHolder,
                        ErrorCodes.OB_STANDBY_TENANT_SERVICE_NAME_INVALID, new Object[0]);
            }
        }

        // 2.检查关联 obproxy 是否一致
        List<ObproxyClusterEntity> obproxyLinkPrimary = findObProxyClusterSupportServiceName(
                primary.getObCluster().getName());
        List<ObproxyClusterEntity> obproxyLinkStandby = findObProxyClusterSupportServiceName(
                standby.getObCluster().getName());
        // Warns when the primary's cluster has no qualifying obproxy cluster, or when none of its
        // clusters also serves the standby's cluster. An empty standby list paired with a
        // non-empty primary list also warns. Matching relies on ObproxyClusterEntity.equals.
        if (CollectionUtils.isEmpty(obproxyLinkPrimary) || obproxyLinkPrimary.stream().noneMatch(obproxyLinkStandby::contains)) {
            ObTenantOperationChecker.addWarningPreCheckResult(checkItemHolder,
                    ErrorCodes.OB_STANDBY_TENANT_NOT_RELATED_WITH_SAME_OB_PROXY, new Object[0]);
        }
    }

    /**
     * Adds an invalid item naming the tenant and its protection mode when the mode reports strong
     * sync; a null mode adds nothing.
     */
    private void checkNotInStrongSync(ObTenantPreCheckResult preCheckResult, ObTenant obTenant) {
        if (obTenant.getProtectionMode() != null && obTenant.getProtectionMode().isInStrongSync()) {
            ObTenantOperationChecker.addInvalidPreCheckResult(preCheckResult,
                    ErrorCodes.OB_STANDBY_TENANT_IN_STRONG_SYNC,
                    new Object[] {obTenant.getTenantName(), obTenant.getProtectionMode()});
        }
    }

    /**
     * Returns the obproxy clusters linked to the OB cluster of that name, keeping only those that
     * are not empty and whose minimum version ObSdkUtils.versionAfter places past 4.3.1.0.
     */
    private List<ObproxyClusterEntity> findObProxyClusterSupportServiceName(String clusterName) {
        return obLinkRepository.findObLinkEntitiesWithObproxyByObClusterName(clusterName).stream()
                .map(ObLinkEntity::getObproxyCluster)
                .filter(obproxy -> !obproxy.isEmptyCluster())
                .filter(obproxy -> ObSdkUtils.versionAfter(obproxy.getMinVersion(), "4.3.1.0"))
                .collect(Collectors.toList());
    }

    private void checkSameClusterVersion(ObTenantPreCheckResult checkItemHolder,
            ObTenantEntity primary, ObTenantEntity standby) {
        String primaryVersion = primary.getObCluster().getObVersion();
        String standbyVersion = standby.getObCluster().getObVersion();
        if (!StringUtils.equals(primaryVersion, standbyVersion)) {
            ObTenantOperationChecker.addInvalidPreCheckResult(checkItemHolder,
                    ErrorCodes.OB_STANDBY_TENANT_OB_VERSION_NOT_SAME_WITH_PRIMARY,
                    new Object[] {standbyVersion, primaryVersion});
        }
    }

    @Override
    public List<SwitchoverPreCheckResult> batchSwitchoverPreCheck(List<SwitchoverObTenantParam> paramList) {
        // Null or empty input returns an empty list without preloading anything.
        if (paramList == null || paramList.isEmpty()) {
            return new ArrayList<>();
        }

        // 批量预加载所有需要的数据
        SwitchoverPreCheckData preData = preloadSwitchoverData(paramList);

        // Params are grouped by primary tenant id, so each primary yields one result that merges
        // all its standbys. groupingBy returns a HashMap, so the task order does not follow
        // paramList.
        Map<Long, List<SwitchoverObTenantParam>> paramMap = paramList.stream()
                .collect(Collectors.groupingBy(SwitchoverObTenantParam::getTenantId));
        List<SwitchoverPreCheckResult> results = new ArrayList<>();

        // 并行执行切换预检查
        List<CompletableFuture<SwitchoverPreCheckResult>> futures = new ArrayList<>();
        for (Map.Entry<Long, List<SwitchoverObTenantParam>> entry : paramMap.entrySet()) {
            Long primaryTenantId = entry.getKey();
            List<SwitchoverObTenantParam> params = entry.getValue();
            // The check is wrapped first by LocaleDecorator, then by TraceDecorator, before it is
            // handed to the pool.
            Callable<SwitchoverPreCheckResult> decorate =
                    new TraceDecorator().decorate(
                            new LocaleDecorator().decorate(
                                    () -> doSwitchoverPreCheckForPrimary(primaryTenantId, params, preData)));
            // Exceptions from call() are logged and rethrown as UnexpectedException carrying the
            // primary id, so the join below treats them as a failure of that one primary.
            futures.add(CompletableFuture.supplyAsync(() -> {
                try {
                    return decorate.call();
                } catch (Exception e) {
                    log.error("Switchover pre-check failed", e);
                    throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED,
                            new Object[] {"check failed", primaryTenantId});
                }
            }, tenantOperationExecutor));
        }

        // 等待所有任务完成并收集结果
        for (CompletableFuture<SwitchoverPreCheckResult> future : futures) {
            try {
                // A failed primary is logged and left out of results, which can then be shorter
                // than the number of distinct primaries.
                results.add(future.join());
            } catch (Exception e) {
                log.error("Batch switchover pre-check failed", e);
            }
        }

        // Valid primaries come first, and the stable sort keeps the task order within each group.
        results.sort((a, b) -> Boolean.compare(b.isValid(), a.isValid()));
        return results;
    }

    /**
     * 批量预加载切换预检查所需的数据
     */
    private SwitchoverPreCheckData preloadSwitchoverData(List<SwitchoverObTenantParam> paramList) {
        SwitchoverPreCheckData preData = new SwitchoverPreCheckData();

        // 1. 批量加载所有 ObTenantEntity（主租户和备租户）
        Set<Long> tenantIds = paramList.stream()
                .map(SwitchoverObTenantParam::getTenantId)
                .collect(Collectors.toSet());
        // Primary and standby ids share one set, so a tenant named in several params is loaded
        // only once.
        tenantIds.addAll(paramList.stream()
                .map(SwitchoverObTenantParam::getStandbyTenantId)
                .collect(Collectors.toSet()));

        List<ObTenantEntity> tenantEntities = tenantDaoManager.listTenants(tenantIds);
        for (ObTenantEntity entity : tenantEntities) {
            preData.tenantEntityMap.put(entity.getId(), entity);
        }

        // 2. 按集群ID分组，批量加载 ObTenant 信息
        Map<Long, List<ObTenantEntity>> clusterIdToTenants = tenantEntities.stream()
                .collect(Collectors.groupingBy(ObTenantEntity::getClusterId));

        for (Map.Entry<Long, List<ObTenantEntity>> entry : clusterIdToTenants.entrySet()) {
            Long clusterId = entry.getKey();
            List<ObTenantEntity> tenants = entry.getValue();
            try {
                // Same per-cluster name matching and "clusterId:obTenantId" key format as in the
                // failover preload.
                TenantOperator operator = userObOperatorFactory.createTenantOperator(clusterId);
                Set<String> tenantNames = tenants.stream()
                        .map(ObTenantEntity::getName)
                        .collect(Collectors.toSet());
                // 获取集群下所有租户，只保留需要的
                List<ObTenant> obTenants = operator.listTenant();
                for (ObTenant obTenant : obTenants) {
                    if (tenantNames.contains(obTenant.getTenantName())) {
                        preData.obTenantMap.put(clusterId + ":" + obTenant.getTenantId(), obTenant);
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to load OB tenants for cluster {}, error: {}", clusterId, e.getMessage());
            }
        }

        // 3. 批量加载所有集群的 servers
        for (Long clusterId : clusterIdToTenants.keySet()) {
            try {
                // One listServers call per cluster. A failure leaves that cluster out of
                // clusterServersMap, which makes switchoverPreCheckWithPreData query the servers
                // live.
                ClusterOperator clusterOperator = userObOperatorFactory.createClusterOperator(clusterId);
                List<ObServer> servers = clusterOperator.listServers();
                preData.clusterServersMap.put(clusterId, servers);
            } catch (Exception e) {
                log.warn("Failed to load cluster servers for cluster {}, error: {}", clusterId, e.getMessage());
            }
        }

        return preData;
    }

    /**
     * The tenant from the preloaded data, else from the metadb, where an unknown id fails as not
     * found.
     */
    private ObTenantEntity preloadedTenant(SwitchoverPreCheckData preData, Long tenantId) {
        return Optional.ofNullable(preData.tenantEntityMap.get(tenantId))
                .orElseGet(() -> tenantDaoManager.nullSafeGetTenant(tenantId));
    }

    /**
     * 使用预加载数据执行主租户的切换预检查
     */
    private SwitchoverPreCheckResult doSwitchoverPreCheckForPrimary(Long primaryTenantId,
            List<SwitchoverObTenantParam> params, SwitchoverPreCheckData preData) {
        // The aggregate result starts invalid and becomes valid once any standby pairing passes.
        // For example, two standbys of which only one passes give a valid primary result holding
        // both standby items.
        ObTenantEntity primary = preloadedTenant(preData, primaryTenantId);
        SwitchoverPreCheckResult resultItem = initSwitchoverPreCheckResult(primary);
        resultItem.setValid(false);

        for (SwitchoverObTenantParam param : params) {
            SwitchoverPreCheckResult result = switchoverPreCheckWithPreData(param, preData);
            // Each per-pair result carries exactly one standby item, created in
            // switchoverPreCheckWithPreData, and that item is moved into the aggregate.
            resultItem.getStandbyCheckResults().addAll(result.getStandbyCheckResults());
            if (result.isValid()) {
                resultItem.setValid(true);
            }
        }
        // Standby items that passed come first, in param order within each group.
        resultItem.getStandbyCheckResults().sort((a, b) -> Boolean.compare(b.isValid(), a.isValid()));
        return resultItem;
    }

    /**
     * 使用预加载数据执行切换预检查
     */
    private SwitchoverPreCheckResult switchoverPreCheckWithPreData(SwitchoverObTenantParam param, SwitchoverPreCheckData preData) {
        Long primaryTenantId = param.getTenantId();
        Long standbyTenantId = param.getStandbyTenantId();

        ObTenantEntity primary = preloadedTenant(preData, primaryTenantId);
        ObTenantEntity standby = preloadedTenant(preData, standbyTenantId);

        // A fresh result for this pair. Its validity is set to false on an early return, or copied
        // from the standby's item at the end.
        SwitchoverPreCheckResult result = initSwitchoverPreCheckResult(primary);

        ObTenantPreCheckResult checkItemHolder = ObTenantOperationChecker.initPreCheckResult(standby);
        // The item is attached before any check, so it is returned even when the check exits
        // early.
        result.getStandbyCheckResults().add(checkItemHolder);
        // Both role checks run before the early return, so a pair with swapped roles can collect
        // two role findings.
        ObTenantOperationChecker.checkTenantRoleEquals(checkItemHolder, primary, TenantRole.PRIMARY);
        ObTenantOperationChecker.checkTenantRoleEquals(checkItemHolder, standby, TenantRole.STANDBY);
        if (!checkItemHolder.isValid()) {
            result.setValid(false);
            return result;
        }

        // Status and cluster status findings accumulate; they do not stop the check.
        checkTenantStatusEquals(checkItemHolder, primary, TenantStatus.NORMAL);
        checkTenantStatusEquals(checkItemHolder, standby, TenantStatus.NORMAL);
        ObTenantOperationChecker.checkClusterStatusEquals(checkItemHolder, primary.getObCluster(),
                ObClusterStatus.RUNNING);
        ObTenantOperationChecker.checkClusterStatusEquals(checkItemHolder, standby.getObCluster(),
                ObClusterStatus.RUNNING);

        // 从预加载数据获取 ObTenant
        ObTenant primaryObTenant = preData.obTenantMap.get(primary.getClusterId() + ":" + primary.getObTenantId());
        ObTenant standbyObTenant = preData.obTenantMap.get(standby.getClusterId() + ":" + standby.getObTenantId());

        // Operators for both clusters are created up front. They serve the recovery delay check,
        // the live tenant lookups, the log stream leader checks and the transform status check.
        TenantOperator primaryOperator = userObOperatorFactory.createTenantOperator(primary.getClusterId());
        TenantOperator standbyOperator = userObOperatorFactory.createTenantOperator(standby.getClusterId());

        // When the standby has a recovery delay configured, the check ends here with the result
        // invalid.
        if (!ObTenantOperationChecker.checkTenantRecoveryDelayNotConfigured(checkItemHolder, standby.getName(),
                standby.getObCluster().getObVersion(), standby.getObTenantId(), standbyOperator)) {
            result.setValid(false);
            return result;
        }

        Optional<Long> syncDelayTime;
        try {
            // Any failure reading the sync delay becomes an empty Optional, and the threshold
            // check below decides how an unknown delay is treated.
            syncDelayTime = tenantOperatorHelper.getStandbyTenantSyncDelayTime(standby.getId());
        } catch (Exception ex) {
            log.warn("Failed to get sync delay for standby tenant {}, error: {}",
                    standby.getName(), ex.getMessage());
            syncDelayTime = Optional.empty();
        }
        // The threshold is read from PropertyManager on each call, and exceeding it ends the check
        // with the result invalid.
        if (!ObTenantOperationChecker.checkTenantDelayTimeLess(checkItemHolder, standby.getName(), syncDelayTime,
                propertyManager.getStandbyTenantDelayThreshold())) {
            result.setValid(false);
            return result;
        }

        if (primaryObTenant == null) {
            // When the preloaded map has no entry, the tenant is fetched live by name. The preload
            // map itself is keyed by cluster id and OB tenant id.
            primaryObTenant = primaryOperator.getTenant(primary.getName());
        }
        if (standbyObTenant == null) {
            standbyObTenant = standbyOperator.getTenant(standby.getName());
        }
        // The primary's protection settings go on the pair result, and the standby's go on its
        // item.
        result.setProtectionMode(primaryObTenant.getProtectionMode());
        result.setProtectionLevel(primaryObTenant.getProtectionLevel());
        checkItemHolder.setProtectionMode(standbyObTenant.getProtectionMode());
        checkItemHolder.setProtectionLevel(standbyObTenant.getProtectionLevel());
        ObTenantOperationChecker.checkTenantSwitchoverStatusEquals(checkItemHolder, primaryObTenant,
                TenantSwitchoverStatus.NORMAL);
        ObTenantOperationChecker.checkTenantSwitchoverStatusEquals(checkItemHolder, standbyObTenant,
                TenantSwitchoverStatus.NORMAL);
        // These license-option validations are not given checkItemHolder.
        tenantOperatorHelper.validateStandaloneClusterRequiredOption(primary.getObCluster(),
                ObLicenseOption.PRIMARY_STANDBY);
        tenantOperatorHelper.validateStandaloneClusterRequiredOption(standby.getObCluster(),
                ObLicenseOption.PRIMARY_STANDBY);
        ObTenantOperationChecker.checkTenantTypeEquals(checkItemHolder, primaryObTenant, TenantType.USER);
        ObTenantOperationChecker.checkTenantTypeEquals(checkItemHolder, standbyObTenant, TenantType.USER);
        // The recover-until setting is checked on the primary's OB tenant only.
        ObTenantOperationChecker.checkTenantRecoverUntilUnlimited(checkItemHolder, primaryObTenant);

        ObTenantOperationChecker.checkTenantLsHasLeader(checkItemHolder, primaryOperator, primary);
        ObTenantOperationChecker.checkTenantLsHasLeader(checkItemHolder, standbyOperator, standby);

        ObTenantOperationChecker.checkTenantNotLock(checkItemHolder, primaryObTenant);
        ObTenantOperationChecker.checkTenantNotLock(checkItemHolder, standbyObTenant);

        // 使用预加载的 servers 检查集群状态
        List<ObServer> standbyServers = preData.clusterServersMap.get(standby.getClusterId());
        // Any server whose status is not the string "ACTIVE" is listed by IP. For example, two
        // inactive servers give one invalid item that names both IPs and the standby cluster.
        if (standbyServers != null) {
            List<String> serverIps = standbyServers.stream()
                    .filter(s -> !"ACTIVE".equals(s.getStatus()))
                    .map(ObServer::getSvrIp)
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(serverIps)) {
                ObTenantOperationChecker.addInvalidPreCheckResult(checkItemHolder,
                        ErrorCodes.OB_CLUSTER_EXISTS_OB_SERVER_NOT_ACTIVE,
                        new Object[] {standby.getObCluster().getName(), serverIps});
            }
        } else {
            // 如果预加载数据不可用，回退到实时查询
            checkClusterObServerStatus(checkItemHolder, standby.getObCluster());
        }
        checkSameClusterVersion(checkItemHolder, primary, standby);

        checkServiceName(checkItemHolder, primary, standby);

        // The version gate is computed from the standby's cluster and reused for the final OB
        // verify.
        boolean after420 = ObSdkUtils.versionAfter(standby.getObCluster().getObVersion(), "4.2.0.0");
        if (after420) {
            ObTenantOperationChecker.checkTenantTransformStatusNormal(checkItemHolder, standby, standbyOperator);
        }

        // Standbys fed through log backup get the archive path checks, and other transport modes
        // get the SSL auth check instead.
        if (LogTransportMode.LOG_BACKUP.equals(standby.getLogTransportMode())) {
            checkForLogBackupMode(checkItemHolder, param);
        } else {
            ObTenantOperationChecker.checkSSLAuth(checkItemHolder, primary, standby);
        }

        // 以上检查均通过且版本 >= 4.2.0 时，再由 OB 校验能否切换
        if (checkItemHolder.isValid() && after420) {
            doObSwitchoverVerify(checkItemHolder, primary);
        }

        result.setValid(checkItemHolder.isValid());
        return result;
    }

    /**
     * Switchover 预加载数据结构
     */
    private static class SwitchoverPreCheckData {
        Map<Long, ObTenantEntity> tenantEntityMap = new ConcurrentHashMap<>();
        Map<String, ObTenant> obTenantMap = new ConcurrentHashMap<>();
        /**
         * Keyed by cluster id; a cluster is absent when listServers failed for it.
         */
        Map<Long, List<ObServer>> clusterServersMap = new ConcurrentHashMap<>();
    }

    /**
     * Decides whether the archive path must be reachable: always when the caller asks to start log
     * backup, otherwise only when the standby already has a log backup task running.
     */
    private void checkForLogBackupMode(
            ObTenantPreCheckResult checkItemHolder,
            SwitchoverObTenantParam param) {
        // The standby is reloaded from the metadb here rather than taken from the preload.
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(param.getStandbyTenantId());

        TenantOperator standbyOperator =
                userObOperatorFactory.createTenantOperator(standby.getClusterId());
        if (param.getStartLogBackup()) {
            checkForLogBackupPathVisitable(checkItemHolder, param);
        } else {
            // 备租户切为主租户后，只有日志归档开启，才需要由 OCP 检查归档路径的连通性。
            boolean backupOn = checkTenantLogBackupOn(checkItemHolder, standbyOperator, standby);
            if (backupOn) {
                checkForLogBackupPathVisitable(checkItemHolder, param);
            }
        }
    }

    private void checkForLogBackupPathVisitable(ObTenantPreCheckResult checkItemHolder,
            SwitchoverObTenantParam param) {
        // Both tenants come from the metadb again. The backup config given in the param is used
        // first, and the standby's stored log backup config only when that conversion yields null.
        ObTenantEntity primary = tenantDaoManager.nullSafeGetTenant(param.getTenantId());
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(param.getStandbyTenantId());
        BackupConfig backupConfig = BackupConfig.fromParam(param.getBackupConfig());

        if (backupConfig == null) {
            backupConfig = getAndCheckTenantLogBackupConfig(checkItemHolder, standby);
        }

        // A missing stored config has already added an invalid item, so no visibility check runs.
        if (backupConfig != null) {
            // Visibility is tested against the primary tenant's cluster.
            checkLogBackupVisitable(checkItemHolder, Collections.singletonList(primary),
                    backupConfig);
        }
    }

    private void checkLogBackupVisitable(ObTenantPreCheckResult checkItemHolder,
            List<ObTenantEntity> tenants, BackupConfig backupConfig) {
        // Tenants are grouped by cluster, so storage is probed once per cluster.
        Map<Long, List<ObTenantEntity>> clusterId2Tenants = tenants.stream()
                .collect(Collectors.groupingBy(ObTenantEntity::getClusterId));
        clusterId2Tenants.forEach((clusterId, tenantList) -> {
            ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
            // The checker is chosen by the configured backup storage type and fills a fresh result
            // for each cluster.
            BackupStorageChecker checker = BackupStorageChecker.getChecker(
                    backupConfig.getBackupStorageType());
            TestBackupStorageConfigResult result = new TestBackupStorageConfigResult(
                    backupConfig.getBackupStorageType());
            checker.checkStorageVisitable(clusterId, backupConfig, result);
            if (!result.getValid()) {
                // The first argument of the first invalid result is taken as the IP list, with an
                // empty list when there are no args. The error item also carries the cluster's
                // service name and the log backup URL.
                Object[] args = ((ObTenantPreCheckResult.PreCheckResult) result.getInvalidResults()
                        .get(0)).getArgs();
                Object ipList = args != null && args.length > 0 ? args[0] : new ArrayList<>();
                ObTenantOperationChecker.addInvalidPreCheckResult(
                        checkItemHolder,
                        ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_URL_NOT_VISITABLE,
                        new Object[] { cluster.getServiceName(), ipList, backupConfig.getLogBackupUrl() });
            }
        });
    }

    private BackupConfig getAndCheckTenantLogBackupConfig(ObTenantPreCheckResult checkItemHolder,
            ObTenantEntity tenant) {
        // Returns null and adds an invalid item when the tenant has no log backup config.
        Optional<BackupConfig> logBackupConfig = tenantBackupHelper.getLogBackupConfig(
                tenant.getId());
        if (!logBackupConfig.isPresent()) {
            ObTenantOperationChecker.addInvalidPreCheckResult(checkItemHolder,
                    ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET,
                    new Object[] {tenant.getName()});
        }
        return logBackupConfig.orElse(null);
    }

    private void doObSwitchoverVerify(ObTenantPreCheckResult checkItemHolder,
            ObTenantEntity primary) {
        // The accessor is opened on the primary, which is asked whether it may switch to standby;
        // any exception becomes an invalid item carrying its message.
        StandbyAccessor primaryAccessor = obAccessorFactory.createObAccessor(primary.getId()).standby();

        try {
            primaryAccessor.verifySwitchoverToStandby();
        } catch (Exception ex) {
            ObTenantOperationChecker.addInvalidPreCheckResult(checkItemHolder,
                    ErrorCodes.OB_STANDBY_TENANT_INNER_CHECK_FAILED,
                    new Object[] {primary.getName(), ex.getMessage()});
        }
    }

    private void doObFailoverVerify(ObTenantPreCheckResult checkItemHolder, ObTenantEntity tenant) {
        // The standby accessor asks OB whether this tenant may fail over to primary; the exception
        // message is kept in the invalid item.
        StandbyAccessor tenantAccessor = obAccessorFactory.createStandbyAccessor(tenant.getId());
        try {
            tenantAccessor.verifyFailoverToPrimary();
        } catch (Exception ex) {
            ObTenantOperationChecker.addInvalidPreCheckResult(checkItemHolder,
                    ErrorCodes.OB_STANDBY_TENANT_INNER_CHECK_FAILED,
                    new Object[] {tenant.getName(),
                            ex.getMessage()});
        }
    }

    /**
     * Live counterpart of the preloaded server check, used when no server list was preloaded for
     * the standby's cluster.
     */
    private void checkClusterObServerStatus(ObTenantPreCheckResult checkItemHolder, ObClusterEntity cluster) {
        ClusterOperator clusterOperator = userObOperatorFactory.createClusterOperator(cluster.getId());
        List<ObServer> obServers = clusterOperator.listServers();
        List<String> serverIps = obServers.stream()
                .filter(s -> !"ACTIVE".equals(s.getStatus()))
                .map(ObServer::getSvrIp)
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(serverIps)) {
            ObTenantOperationChecker.addInvalidPreCheckResult(checkItemHolder,
                    ErrorCodes.OB_CLUSTER_EXISTS_OB_SERVER_NOT_ACTIVE,
                    new Object[] {cluster.getName(), serverIps});
        }
    }

    private boolean checkTenantLogBackupOn(ObTenantPreCheckResult checkItemHolder,
            TenantOperator standbyOperator, ObTenantEntity standby) {
        // Whether a log backup task is in progress on the standby decides the outcome.
        Optional<ObLogBackupTask> logBackupTask =
                standbyOperator.getDoingLogBackupTask(standby.getObTenantId());

        Optional<BackupConfig> optional = tenantBackupHelper.getLogBackupConfig(standby.getId());
        // The sanitized complete log backup URL is used, or an empty string when the tenant has no
        // config.
        String logBackupPath =
                optional.isPresent() ? optional.get().getSanitizedCompleteLogBackupUrl() : "";
        if (!logBackupTask.isPresent()) {
            ErrorCode errorCode = ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_NOT_ON;
            // The item is built by hand so the path goes into errorMessage, and validity is
            // cleared explicitly.
            checkItemHolder.getCheckResults().add(
                    ObTenantPreCheckResult.PreCheckResult.builder()
                            .errorCode(errorCode.getCode())
                            .errorMessage(logBackupPath)
                            .build());
            checkItemHolder.setValid(false);
        }
        return logBackupTask.isPresent();
    }

    private void checkTenantStatusEquals(ObTenantPreCheckResult checkItemHolder,
            ObTenantEntity tenant, TenantStatus expectStatus) {
        // A null tenant status fails too, because expectStatus.equals(null) is false.
        if (!expectStatus.equals(tenant.getStatus())) {
            ObTenantOperationChecker.addInvalidPreCheckResult(checkItemHolder, ErrorCodes.OB_TENANT_STATUS_NOT_NORMAL,
                    new Object[] {tenant.getName(), tenant.getStatus()});
        }
    }

    /**
     * Probes connectivity by opening a direct-mode accessor and listing databases. Any exception
     * other than CredentialMissingException means the tenant is not connectable.
     */
    private boolean checkTenantConnectable(ObTenantEntity tenantEntity) {
        boolean connectable = true;
        try {
            ObAccessor obAccessor = obAccessorFactory.tryGetObAccessor(tenantEntity.getId(), ConnectionMode.DIRECT);
            obAccessor.object().listDatabases();
            log.info("Tenant {} can be connected.", tenantEntity.getName());
        } catch (CredentialMissingException e) {
            // Missing credentials propagate instead of being reported as an unreachable tenant.
            throw e;
        } catch (Exception e) {
            log.info("Tenant {} can not be connected.", tenantEntity.getName());
            connectable = false;
        }
        return connectable;
    }

    private SwitchoverPreCheckResult initSwitchoverPreCheckResult(ObTenantEntity primary) {
        // The result starts valid with an empty, mutable standby list, and the cluster name is set
        // only when the cluster entity is loaded.
        SwitchoverPreCheckResult result = new SwitchoverPreCheckResult();
        result.setTenantId(primary.getId());
        result.setValid(true);
        result.setName(primary.getName());
        result.setClusterId(primary.getClusterId());
        if (primary.getObCluster() != null) {
            result.setClusterName(primary.getObCluster().getName());
        }
        result.setStandbyCheckResults(new ArrayList<>());
        return result;
    }

}
