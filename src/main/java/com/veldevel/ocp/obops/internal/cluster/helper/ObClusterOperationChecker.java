/*
 * Runs pre-checks before OceanBase cluster operations such as failover, switchover, disconnecting
 * a standby, stopping zones and adding or replacing an arbitration service. The cluster pre-checks
 * share one CheckItemHolder, and each check helper appends an item to it rather than stopping, so
 * one call reports every failed condition. preCheckResult then turns those items into translated
 * messages. The arbitration pre-checks follow the same pattern with a CommonCheckResult, using the
 * metadb DAO managers, the upgrade graph and the tenant helper. checkStopZoneIfTenantDegraded and
 * checkNotExistsObServerPortsAlive report through ExceptionUtils instead of returning a result.
 */
package com.veldevel.ocp.obops.internal.cluster.helper;

import com.google.common.collect.Lists;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObUpgradeVersion;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.core.version.ob.ObVersionGraph;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.CheckPortConnectItem;
import com.veldevel.ocp.executor.model.compute.CheckPortConnectResult;
import com.veldevel.ocp.executor.model.compute.request.CheckPortConnectRequest;
import com.veldevel.ocp.obops.arbitration.ArbitrationOperationHandler;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.ClusterUpgradeService;
import com.veldevel.ocp.obops.cluster.constants.ObBackupTaskType;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.model.CheckItem;
import com.veldevel.ocp.obops.cluster.model.CheckItemHolder;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.model.ServerIdentify;
import com.veldevel.ocp.obops.cluster.param.BatchAddArbitrationParam;
import com.veldevel.ocp.obops.cluster.param.BatchReplaceArbitrationParam;
import com.veldevel.ocp.obops.common.model.ObClusterPreCheckResult;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.internal.tenant.component.TenantOperatorHelperImpl;
import com.veldevel.ocp.obops.tenant.util.TenantValidateUtils;
import com.veldevel.ocp.obsdk.enums.ProtectionMode;
import com.veldevel.ocp.obsdk.enums.SwitchOverStatus;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.SwitchOverInfo;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.model.BasicClusterInfo;
import com.veldevel.ocp.service.task.util.Beans;

import jakarta.annotation.Resource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose services are field-injected. It can also be built by hand through the
 * two-argument constructor or newInstance, which set only clusterService and i18nService.
 */
@Component
@Slf4j
public class ObClusterOperationChecker {

    @Resource
    private ClusterService clusterService;
    @Resource
    private I18nService i18nService;
    @Resource
    private ClusterUpgradeService clusterUpgradeService;
    @Resource
    private ArbitrationDaoManager arbitrationDaoManager;
    @Resource
    private ClusterDaoManager clusterDaoManager;
    /**
     * Used only by the arbitration resource checks. On an instance built with new, this field and
     * the other injected DAO and upgrade fields stay null, because only the constructor arguments
     * are assigned.
     */
    @Autowired
    private TenantOperatorHelperImpl tenantOperatorHelper;

    public ObClusterOperationChecker(ClusterService clusterService, I18nService i18nService) {
        this.clusterService = clusterService;
        this.i18nService = i18nService;
    }

    /**
     * A failover is only allowed from a standby whose primary is STOPPED or UNAVAILABLE. Apart
     * from the type check, every check runs even after an earlier one fails, so the result lists
     * all failed conditions together.
     */
    public ObClusterPreCheckResult failoverPreCheck(Long clusterId) {
        log.info("clusterId={}, begin failover pre-check...", clusterId);
        CheckItemHolder holder = new CheckItemHolder();
        ClusterInfo clusterInfo = clusterService.getClusterInfo(clusterId);
        // Returns early because the checks that follow read the primary cluster, which only makes
        // sense for a standby.
        if (!checkClusterType(clusterInfo, holder, ObClusterType.STANDBY)) {
            return preCheckResult(holder);
        }
        Cluster primaryCluster = clusterInfo.getPrimaryCluster();
        checkClusterStatus(primaryCluster, holder, Arrays.asList(ObClusterStatus.STOPPED, ObClusterStatus.UNAVAILABLE));
        // FAILOVER is accepted next to RUNNING, so a cluster already in failover can be checked
        // again.
        checkClusterStatus(clusterInfo, holder, Arrays.asList(ObClusterStatus.RUNNING, ObClusterStatus.FAILOVER));
        checkNotInOperation(clusterInfo, holder);
        // Sibling standbys are looked up by this cluster's name. They feed two checks: no other
        // standby may be in FAILOVER, and every standby, this one included, must have VALID sync
        // status.
        List<Cluster> standbyClusters = clusterService.getStandbyClusters(clusterInfo.getName());
        checkNotExistsOtherFailoverCluster(clusterInfo, standbyClusters, holder);
        checkStandbyClustersSyncStatus(standbyClusters, holder);
        checkObVersion(clusterInfo, holder, "2.2.76");
        checkSyncStatus(clusterInfo, holder, ObSyncStatus.VALID);
        checkProtectionMode(clusterInfo, holder, ProtectionMode.MAXIMUM_PERFORMANCE);
        log.info("clusterId={}, end failover pre-check, invalid count:{}",
                clusterId, holder.getInvalidCount());
        return preCheckResult(holder);
    }

    /**
     * Both sides must be RUNNING and at least the given minimum version. The primary must also
     * report the TO_STANDBY switchover status, have no data or log backup running, and not be in a
     * protection mode other than maximum performance.
     */
    public ObClusterPreCheckResult switchoverPreCheck(Long clusterId) {
        log.info("clusterId={}, begin switchover pre-check...", clusterId);
        ClusterInfo standbyCluster = clusterService.getClusterInfo(clusterId);
        CheckItemHolder holder = new CheckItemHolder();
        if (!checkClusterType(standbyCluster, holder, ObClusterType.STANDBY)) {
            return preCheckResult(holder);
        }
        Cluster primaryCluster = standbyCluster.getPrimaryCluster();
        checkClusterStatus(standbyCluster, holder, Collections.singletonList(ObClusterStatus.RUNNING));
        checkClusterStatus(primaryCluster, holder, Collections.singletonList(ObClusterStatus.RUNNING));
        checkObVersion(standbyCluster, holder, "2.2.50");
        checkObVersion(primaryCluster, holder, "2.2.50");
        checkSyncStatus(standbyCluster, holder, ObSyncStatus.VALID);
        checkSwitchoverStatus(primaryCluster, holder, SwitchOverStatus.TO_STANDBY);
        checkNotExistsRunningBackupTask(primaryCluster, holder);
        checkProtectionMode(primaryCluster, holder, ProtectionMode.MAXIMUM_PERFORMANCE);
        log.info("clusterId={}, end switchover pre-check, invalid count:{}",
                clusterId, holder.getInvalidCount());
        return preCheckResult(holder);
    }

    /**
     * Checks against local metadata first; the verification call to the database runs only when
     * none of those checks failed. The operator is created in every case, but it is only used on
     * that last path.
     */
    public ObClusterPreCheckResult disconnectStandbyPreCheck(Long clusterId, String newCLusterName) {
        log.info("clusterId = {}, begin disconnect standby cluster pre-check...", clusterId);
        ClusterInfo standbyCluster = clusterService.getClusterInfo(clusterId);
        CheckItemHolder holder = new CheckItemHolder();
        if (!checkClusterType(standbyCluster, holder, ObClusterType.STANDBY)) {
            return preCheckResult(holder);
        }
        Cluster primaryCluster = standbyCluster.getPrimaryCluster();
        checkClusterStatus(standbyCluster, holder, Collections.singletonList(ObClusterStatus.RUNNING));
        checkClusterStatus(primaryCluster, holder, Collections.singletonList(ObClusterStatus.RUNNING));
        checkServerStatus(standbyCluster, holder, Collections.singletonList(ObServerStatus.RUNNING));
        checkObVersion(standbyCluster, holder, "2.2.77");
        checkObVersion(primaryCluster, holder, "2.2.77");
        checkProtectionMode(primaryCluster, holder, ProtectionMode.MAXIMUM_PERFORMANCE);
        checkNotExistsClusterName(holder, newCLusterName);
        UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
        ClusterOperator clusterOperator = userObOperatorFactory.createClusterOperator(clusterId);
        // The count covers every earlier item, so a single failed status, version, mode or name
        // check skips the remote verification.
        if (holder.getInvalidCount() == 0) {
            checkDisconnectVerifySuccess(clusterOperator, standbyCluster, holder, newCLusterName);
        }
        log.info("clusterId = {}, end disconnect standby cluster pre-check, invalid count:{}",
                clusterId, holder.getInvalidCount());
        return preCheckResult(holder);
    }

    /**
     * Returns normally when no arbitration service is attached. Otherwise it asks the arbitration
     * handler for that service's degraded tenants. If any zone of such a tenant is in stopZones,
     * it calls ExceptionUtils.require with a false condition and the error code. Example: a
     * degraded tenant on [z1, z2, z3] with stopZones [z2] matches.
     */
    public void checkStopZoneIfTenantDegraded(ObClusterEntity cluster, List<String> stopZones) {
        ArbitrationServiceEntity arbitrationService = cluster.getArbitrationService();
        if (arbitrationService == null) {
            return;
        }
        ArbitrationOperationHandler arbitrationOperationHandler = Beans.arbitrationOperationHandler();
        List<ObTenantEntity> degradedTenants = arbitrationOperationHandler.listDegradedTenants(arbitrationService.getId());
        for (ObTenantEntity tenant : degradedTenants) {
            // a degraded tenant must not lose any of its zones
            final List<String> zoneList = tenant.getZoneList();
            if (zoneList.stream().anyMatch(stopZones::contains)) {
                ExceptionUtils.require(false, ErrorCodes.OB_ZONE_ON_DEGRADED_TENANT_STOP_NOT_ALLOWED, new Object[] {stopZones});
            }
        }
    }

    /**
     * The version and conflict checks run for every request. Tenant capacity is checked only when
     * the request enables arbitration. nullSafeGet resolves the arbitration service before any
     * check reads it.
     */
    public CommonCheckResult batchAddArbitrationPreCheck(BatchAddArbitrationParam param) {
        ArbitrationServiceEntity arbitration = arbitrationDaoManager.nullSafeGet(param.getArbitrationServiceId());
        List<ObClusterEntity> clusters = clusterDaoManager.listObClusterByIdIn(param.getClusterIdList());
        CommonCheckResult result = CommonCheckResult.builder().build();
        checkObClusterNotConflict(clusters, arbitration, result);
        checkArbitrationNotAssociated(clusters, arbitration, result);
        checkObArbitrationVersionMatched(clusters, arbitration, result);
        if (param.getEnabledArbitration()) {
            checkArbitrationResourceEnough(clusters, arbitration, result);
        }
        return result;
    }

    /**
     * Flags clusters already bound to a different arbitration service. A cluster bound to this
     * same service passes.
     */
    private void checkArbitrationNotAssociated(List<ObClusterEntity> clusters, ArbitrationServiceEntity arbitration, CommonCheckResult result) {
        List<ObClusterEntity> alreadyAssociatedClusters = clusters.stream()
                .filter(cluster -> {
                    ArbitrationServiceEntity existingArbitration = cluster.getArbitrationService();
                    return existingArbitration != null && !existingArbitration.getId().equals(arbitration.getId());
                }).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(alreadyAssociatedClusters)) {
            result.invalid(ErrorCodes.ARBITRATION_ALREADY_ASSOCIATED.getCode(), toBasicInfo(alreadyAssociatedClusters));
        }
    }

    /**
     * Unlike the add pre-check, this one skips the "already associated" check. It counts capacity
     * only for tenants whose arbitration status is enabled, and it skips the capacity call when no
     * such tenant exists.
     */
    public CommonCheckResult batchReplaceArbitrationPreCheck(BatchReplaceArbitrationParam param) {
        ArbitrationServiceEntity arbitration = arbitrationDaoManager.nullSafeGet(param.getArbitrationServiceId());
        List<ObClusterEntity> clusters = clusterDaoManager.listObClusterByIdIn(param.getClusterIdList());
        CommonCheckResult result = CommonCheckResult.builder().build();
        checkObClusterNotConflict(clusters, arbitration, result);
        checkObArbitrationVersionMatched(clusters, arbitration, result);
        List<ObTenantEntity> enabledArbTenants = clusters.stream()
                .flatMap(cluster -> cluster.getTenants().stream())
                .filter(t -> t.getArbitrationStatus().isEnabled())
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(enabledArbTenants) &&
                !tenantOperatorHelper.checkArbitrationResourceEnough(arbitration, enabledArbTenants)) {
            result.invalid(ErrorCodes.ARBITRATION_RESOURCE_CAN_NOT_HOLD_TENANT.getCode(), null);
        }
        return result;
    }

    /**
     * Only tenants whose locality passes TenantValidateUtils.checkArbitrationTenantLocality are
     * counted. If none qualify, no capacity call is made and nothing is reported.
     */
    private void checkArbitrationResourceEnough(List<ObClusterEntity> clusters, ArbitrationServiceEntity arbitration, CommonCheckResult result) {
        List<ObTenantEntity> tenantList = clusters.stream()
                .flatMap(cluster -> cluster.getTenants().stream())
                .filter(t -> TenantValidateUtils.checkArbitrationTenantLocality(t.getLocality()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(tenantList) &&
                !tenantOperatorHelper.checkArbitrationResourceEnough(arbitration, tenantList)) {
            result.invalid(ErrorCodes.ARBITRATION_RESOURCE_CAN_NOT_HOLD_TENANT.getCode(), null);
        }
    }

    /**
     * Groups the clusters by version string, so each distinct version is compared with the
     * arbitration version only once. Every cluster in a failing group goes into a single invalid
     * item. An IOException from loading the upgrade graph is rethrown unchecked.
     */
    public void checkObArbitrationVersionMatched(List<ObClusterEntity> clusters, ArbitrationServiceEntity arbitration, CommonCheckResult result) {
        Map<String, List<ObClusterEntity>> versionMap = clusters.stream().collect(Collectors.groupingBy(ObClusterEntity::getObVersion));
        ObVersion arbVersion = new ObVersion(arbitration.getVersion());
        ObVersionGraph<ObUpgradeVersion> upgradeGraph;
        try {
            upgradeGraph = clusterUpgradeService.getObVersionUpgradeGraph(arbVersion);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        List<BasicClusterInfo> incompatibleClusters = new ArrayList<>();
        versionMap.forEach((clusterVersion, clusterList) -> {
            if (!checkObArbitrationVersionMatched(new ObVersion(clusterVersion), arbVersion, upgradeGraph)) {
                incompatibleClusters.addAll(toBasicInfo(clusterList));
            }
        });
        if (CollectionUtils.isNotEmpty(incompatibleClusters)) {
            result.invalid(ErrorCodes.ARBITRATION_OB_VERSION_NOT_MATCHED.getCode(), incompatibleClusters);
        }
    }

    /**
     * Compares major and minor versions. A cluster ahead of the arbitration service fails, and an
     * equal major and minor passes with no path lookup. A cluster behind it needs a non-empty
     * upgrade path in the graph.
     */
    private boolean checkObArbitrationVersionMatched(ObVersion obVersion, ObVersion arbVersion, ObVersionGraph<ObUpgradeVersion> upgradeGraph) {
        if (ObVersion.compareMajorAndMinerVersion(obVersion, arbVersion) > 0) {
            return false;
        } else if (ObVersion.compareMajorAndMinerVersion(obVersion, arbVersion) < 0) {
            List<ObUpgradeVersion> upgradePath = upgradeGraph.findShortestUpgradePath(obVersion.getFullVersion(), arbVersion.getFullVersion());
            if (upgradePath.size() == 0) {
                return false;
            }
            // Checks the steps (1,2), (2,3) and so on up to the last version, never the step from
            // index 0 to 1. Example: a path [a, b, c, d] checks b→c and c→d. A two-entry path runs
            // no iteration and matches.
            for (int idx = 1; idx < upgradePath.size() - 1; idx++) {
                boolean binaryRequired = ClusterOperationUtils.isBinaryRequired(obVersion, upgradePath.get(idx), upgradePath.get(idx + 1));
                if (binaryRequired) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Conflicts are matched on obClusterId rather than the metadb id. Any requested cluster whose
     * obClusterId already appears among the service's clusters is reported, including one already
     * bound to this service. Example: the service holds ids {1, 2} and a request for id 2
     * conflicts.
     */
    private void checkObClusterNotConflict(List<ObClusterEntity> clusters, ArbitrationServiceEntity arbitration, CommonCheckResult result) {
        List<ObClusterEntity> relatedClusters = arbitration.getClusters();
        Set<Long> obClusterIdSet = relatedClusters.stream()
                .map(ObClusterEntity::getObClusterId)
                .collect(Collectors.toSet());
        List<ObClusterEntity> conflictClusters = clusters.stream()
                .filter(cluster -> obClusterIdSet.contains(cluster.getObClusterId()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(conflictClusters)) {
            result.invalid(ErrorCodes.ARBITRATION_DUPLICATE_OB_CLUSTER_ID_NOT_ALLOWED.getCode(), toBasicInfo(conflictClusters));
        }
    }

    /**
     * Gathers the IPs of every server whose status is outside the allowed list into one invalid
     * item, which carries both the IPs and the allowed statuses. With no servers, nothing is
     * reported.
     */
    private void checkServerStatus(ClusterInfo standbyCluster, CheckItemHolder holder, List<ObServerStatus> statuses) {
        List<Server> servers = clusterService.listServer(standbyCluster.getId(), null);
        List<String> invalidServers = Lists.newArrayList();
        for (Server server : servers) {
            if (!statuses.contains(server.getStatus())) {
                invalidServers.add(server.getIp());
            }
        }
        if (CollectionUtils.isNotEmpty(invalidServers)) {
            holder.invalid(ErrorCodes.OB_SERVER_SPECIFIC_STATUS_REQUIRED.getKey(), new Object[] {invalidServers, statuses});
        }
    }

    /**
     * Only OceanBaseException becomes an invalid item, carrying the database's message; any other
     * exception thrown by the verification propagates to the caller.
     */
    private void checkDisconnectVerifySuccess(ClusterOperator clusterOperator, ClusterInfo standbyCluster,
            CheckItemHolder holder, String newCLusterName) {
        try {
            String clusterName = standbyCluster.getName();
            Long obClusterId = standbyCluster.getObClusterId();
            clusterOperator.verifyDisconnectStandbyCluster(clusterName, obClusterId, newCLusterName);
        } catch (OceanBaseException ex) {
            holder.invalid(ErrorCodes.OB_CLUSTER_DISCONNECT_STANDBY_CLUSTER_INNER_CHECK_FAILED.getKey(),
                    new Object[] {ex.getMessage()});
        }
    }

    /**
     * The comparison ignores case, and the loop stops at the first match, so at most one item is
     * added. A null new name matches nothing, because equalsIgnoreCase returns false for null.
     */
    private void checkNotExistsClusterName(CheckItemHolder holder, String newClusterName) {
        List<Cluster> clusters = clusterService.listAllClustersWithoutAuthorization();
        for (Cluster cluster : clusters) {
            if (cluster.getName().equalsIgnoreCase(newClusterName)) {
                holder.invalid(ErrorCodes.OB_CLUSTER_DISCONNECT_STANDBY_CLUSTER_INVALID_CLUSTER_NAME.getKey(),
                        new Object[] {newClusterName});
                return;
            }
        }
    }

    private void checkNotInOperation(ClusterInfo clusterInfo, CheckItemHolder holder) {
        if (clusterService.isInOperation(clusterInfo.getId())) {
            log.warn("check failed, cluster {}:{} still in operation.", clusterInfo.getName(), clusterInfo.getObClusterId());
            holder.invalid(ErrorCodes.OB_CLUSTER_STILL_IN_OPERATING.getKey(), new Object[] {});
        }
    }

    /**
     * Skips the cluster under check by id and adds one item for each other standby in FAILOVER, so
     * two such standbys give two items.
     */
    private void checkNotExistsOtherFailoverCluster(Cluster cluster, List<Cluster> standbyClusters,
            CheckItemHolder holder) {
        standbyClusters.forEach(standby -> {
            if (!cluster.getId().equals(standby.getId()) && ObClusterStatus.FAILOVER.equals(standby.getStatus())) {
                holder.invalid(ErrorCodes.OB_CLUSTER_FAILOVER_CLUSTER_ALREADY_EXISTS.getKey(),
                        new Object[] {standby.getName(), standby.getObClusterId()});
            }
        });
    }

    /**
     * The returned flag lets callers stop before the checks that depend on the cluster type. The
     * failing item records the cluster id and its actual type.
     */
    private boolean checkClusterType(Cluster cluster, CheckItemHolder holder, ObClusterType requiredType) {
        ObClusterType clusterType = cluster.getType();
        if (!clusterType.equals(requiredType)) {
            holder.invalid(ErrorCodes.OB_CLUSTER_TYPE_NOT_VALID.getKey(), new Object[] {cluster.getId(), clusterType});
            return false;
        }
        return true;
    }

    /**
     * Data and log backups are checked separately. Both kinds running give two items, each tagged
     * with its backup task type.
     */
    private void checkNotExistsRunningBackupTask(Cluster cluster, CheckItemHolder holder) {
        // 数据备份任务
        boolean noRunningDataBackupTask = clusterService.listRunningDataBackupTasks(cluster.getId()).isEmpty();
        if (!noRunningDataBackupTask) {
            holder.invalid(ErrorCodes.OB_CLUSTER_SWITCHOVER_RUNNING_BACKUP_TASK_EXISTS.getKey(),
                    new Object[] {ObBackupTaskType.DATA_BACKUP});
        }
        // 日志备份任务
        boolean noRunningLogBackupTask = clusterService.listRunningLogBackupTasks(cluster.getId()).isEmpty();
        if (!noRunningLogBackupTask) {
            holder.invalid(ErrorCodes.OB_CLUSTER_SWITCHOVER_RUNNING_BACKUP_TASK_EXISTS.getKey(),
                    new Object[] {ObBackupTaskType.LOG_BACKUP});
        }
    }

    /**
     * Reads the live switchover info. The item reports the cluster name, the current status and
     * the detail text, so the message shows why the cluster is not ready.
     */
    private void checkSwitchoverStatus(Cluster cluster, CheckItemHolder holder, SwitchOverStatus requiredStatus) {
        SwitchOverInfo switchOverInfo = clusterService.getSwitchOverInfo(cluster.getId());
        if (!switchOverInfo.getStatus().equals(requiredStatus)) {
            holder.invalid(ErrorCodes.OB_CLUSTER_SWITCHOVER_STATUS_NOT_READY.getKey(),
                    new Object[] {cluster.getName(), switchOverInfo.getStatus(), switchOverInfo.getSwitchoverInfo()});
        }
    }

    /**
     * The cluster is labelled "name:obClusterId" in the message, so clusters that share a name can
     * be told apart.
     */
    private void checkClusterStatus(Cluster clusterInfo, CheckItemHolder holder, List<ObClusterStatus> requiredStatus) {
        ObClusterStatus status = clusterInfo.getStatus();
        if (!requiredStatus.contains(status)) {
            holder.invalid(ErrorCodes.OB_CLUSTER_STATUS_NOT_VALID.getKey(),
                    new Object[] {clusterInfo.getName() + ":" + clusterInfo.getObClusterId(), status});
        }
    }

    /**
     * One item per standby whose sync status is not VALID.
     */
    private void checkStandbyClustersSyncStatus(List<Cluster> standbyClusters, CheckItemHolder holder) {
        standbyClusters.forEach(cluster -> checkSyncStatus(cluster, holder, ObSyncStatus.VALID));
    }

    private void checkSyncStatus(Cluster cluster, CheckItemHolder holder, ObSyncStatus requiredStatus) {
        ObSyncStatus status = cluster.getSyncStatus();
        if (!status.equals(requiredStatus)) {
            holder.invalid(ErrorCodes.OB_CLUSTER_SYNC_STATUS_INVALID.getKey(),
                    new Object[] {cluster.getName(), cluster.getObClusterId(), status});
        }
    }

    /**
     * Flags the cluster when ObSdkUtils.versionBefore reports its version as earlier than the
     * minimum. The message carries the cluster name, id and the required minimum.
     */
    private void checkObVersion(Cluster cluster, CheckItemHolder holder, String minObVersion) {
        if (ObSdkUtils.versionBefore(cluster.getObVersion(), minObVersion)) {
            holder.invalid(ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID.getKey(),
                    new Object[] {cluster.getName(), cluster.getObClusterId(), minObVersion});
        }
    }

    /**
     * UNKNOWN is let through like the required mode, so a cluster that cannot report its mode does
     * not fail this check.
     */
    private void checkProtectionMode(Cluster cluster, CheckItemHolder holder, ProtectionMode requiredMode) {
        ProtectionMode protectionMode = cluster.getProtectionMode();
        if (!protectionMode.equals(ProtectionMode.UNKNOWN) && !protectionMode.equals(requiredMode)) {
            holder.invalid(ErrorCodes.OB_CLUSTER_SWITCH_CLUSTER_UNSUPPORTED_PROTECTION_MODE.getKey(),
                    new Object[] {protectionMode});
        }
    }

    /**
     * Static, so it can run without an injected instance; it gets its executor through Beans. From
     * the agent on the given host it probes each server's two ports and reports IPs of servers
     * that still accept a connection. An empty or null list returns at once.
     */
    public static void checkNotExistsObServerPortsAlive(Long hostId, List<ServerIdentify> serverList) {
        if (CollectionUtils.isEmpty(serverList)) {
            return;
        }
        log.info("begin check not exists ob server ports alive, hostId:{}, serverList:{}", hostId, serverList);
        RemoteExecutorFactory remoteExecutorFactory = Beans.remoteExecutorFactory();
        AgentExecutor executor = remoteExecutorFactory.createAgentExecutor(hostId);
        CheckPortConnectRequest request = new CheckPortConnectRequest();
        serverList.forEach(server -> request.put(CheckPortConnectItem.builder()
                .ip(server.getIp())
                .portList(Arrays.asList(server.getPort(), server.getSqlPort()))
                .build()));
        CheckPortConnectResult result = executor.checkNetworkConnect(request);
        log.info("success to check not exists ob server ports alive, result:{}", result);
        // The filtering below runs only when the result is not "all not connectable".
        if (!result.isAllNotConnectable()) {
            List<CheckPortConnectItem> failedList = result.getFailedList();
            // filter IP that all ports not connectable
            List<String> serverIpList = serverList.stream().map(ServerIdentify::getIp).collect(Collectors.toList());
            List<String> failedIpList = failedList.stream().map(CheckPortConnectItem::getIp).collect(Collectors.toList());
            serverIpList.removeAll(failedIpList);
            // filter IP that some ports not connectable
            List<String> aliveIpList = failedList.stream().filter(item -> item.getPortList().size() < 2)
                    .map(CheckPortConnectItem::getIp).collect(Collectors.toList());
            // Example: servers A, B and C, where failed items list A with both ports and B with
            // one port. The list becomes [C] after removal and then [C, B].
            serverIpList.addAll(aliveIpList);
            // The condition passed is that the list is empty, and the surviving IPs are passed
            // along for the message.
            ExceptionUtils.unExpected(serverIpList.size() == 0,
                    ErrorCodes.OB_CLUSTER_FAILOVER_ALIVE_OB_SERVER_PROCESS_EXISTS, new Object[] {serverIpList});
        }
    }

    /**
     * Every item, valid or not, goes into the result together with its validity flag. The message
     * is translated from the item's i18n key and args, so the result holds text rather than keys.
     */
    private ObClusterPreCheckResult preCheckResult(CheckItemHolder holder) {
        ObClusterPreCheckResult result = new ObClusterPreCheckResult();
        List<CheckItem> checkItems = holder.getCheckItems();
        if (CollectionUtils.isNotEmpty(checkItems)) {
            checkItems.forEach(checkItem -> result.put(checkItem.isValid(),
                    i18nService.i18n(checkItem.getI18nKey(), checkItem.getArgs())));
        }
        return result;
    }

    /**
     * Maps each entity through BasicClusterInfo.from, keeping the input order.
     */
    private List<BasicClusterInfo> toBasicInfo(List<ObClusterEntity> clusters) {
        return clusters.stream().map(BasicClusterInfo::from).collect(Collectors.toList());
    }

    /**
     * Gives the same partly wired instance as the constructor, outside the Spring container.
     */
    public static ObClusterOperationChecker newInstance(ClusterService clusterService, I18nService i18nService) {
        return new ObClusterOperationChecker(clusterService, i18nService);
    }

    /**
     * Lombok generates the accessors, equality and a builder for this record of whether a given IP
     * on a host is alive.
     */
    @Data
    @Builder
    public static class AliveCheckItem {
        private boolean alive;
        private Long hostId;
        private String ip;
    }

}
