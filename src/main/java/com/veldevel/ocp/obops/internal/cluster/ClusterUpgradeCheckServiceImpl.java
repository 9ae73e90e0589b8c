/*
 * Runs pre-upgrade checks on an OB cluster. Each check method either returns quietly or fails
 * through ExceptionUtils.require with an upgrade error code. The standby cross-version check first
 * collects the versions of clusters that host the primaries of this cluster's standby tenants,
 * taken from entity relations or from multi-cluster metadata. It keeps only versions older than
 * the target, loads the upgrade graph from ClusterUpgradeService, and requires each path to need
 * at most one binary replacement. The compaction and compatible-version checks, and the
 * adaptive-compaction query, read the live cluster through operators built from
 * SystemObOperatorFactory.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObUpgradeVersion;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.core.version.ob.ObVersionGraph;
import com.veldevel.ocp.obops.cluster.ClusterUpgradeCheckService;
import com.veldevel.ocp.obops.cluster.ClusterUpgradeService;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.common.model.UpgradeNode;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ClusterUpgradeCheckServiceImpl implements ClusterUpgradeCheckService {

    /**
     * Hidden tenant parameter read by isAdaptiveCompactionEnabled; a tenant counts as enabled when
     * its value is "true", ignoring case.
     */
    private static final String ENABLE_ADAPTIVE_COMPACTION_PARM = "_enable_adaptive_compaction";

    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    /**
     * Optional bean, dereferenced only in the multi-cluster branch of listPrimaryTenantVersions.
     */
    @Autowired(required = false)
    private OcpClusterManager ocpClusterManager;

    @Autowired
    private ClusterUpgradeService clusterUpgradeService;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Override
    public void checkStandbyTenantCrossVersion(ObClusterEntity cluster, String destVersion) {
        /*
         * 1. 旧版本 OB 不支持备租户，所以只有大于该版本才需要进行跨版本升级检查
         */
        if (ObSdkUtils.versionBefore(cluster.getObVersion(), "4.2.0.0")) {
            return;
        }

        // Property switch that turns the whole check off.
        if (propertyManager.getAllowStandbyTenantCrossVersion()) {
            return;
        }

        Set<String> primaryTenantsVersions = listPrimaryTenantVersions(cluster)
                .stream()
                .filter(version -> ObSdkUtils.versionBefore(version, destVersion))
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(primaryTenantsVersions)) {
            return;
        }

        //
        // pre check is ok, ready to build upgradeGraph to check
        //
        ObVersionGraph<ObUpgradeVersion> upgradeGraph;
        // Any Throwable, including an IOException from reading the dependency file, skips the
        // check instead of blocking the upgrade.
        try {
            ObVersion version = new ObVersion(destVersion);
            upgradeGraph = clusterUpgradeService.getObVersionUpgradeGraph(version);
        } catch (Throwable th) {
            // 若构建对应版本升级图失败，则跳过检查，不影响后续逻辑
            log.info("Failed to get upgrade version of {}", destVersion);
            return;
        }

        //
        // check
        //
        for (String primaryVersion : primaryTenantsVersions) {
            // The first primary version whose path crosses more than one binary fails the whole
            // check.
            ExceptionUtils.require(checkNotCrossVersion(primaryVersion, destVersion, upgradeGraph),
                    ErrorCodes.OB_CLUSTER_UPGRADE_STANDBY_CROSS_VERSION);
        }
    }

    /**
     * Requires zero tablets in compaction before upgrading a 4.x cluster; earlier versions return
     * without querying.
     */
    @Override
    public void checkTabletNotInCompaction(ObClusterEntity cluster) {
        /*
         * only clusters of 4.x or later need to check compaction progress
         */
        if (ObSdkUtils.versionBefore(cluster.getObVersion(), "4.0.0.0")) {
            return;
        }

        /*
         * check compaction tablet count
         */
        ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(cluster.getId());
        // Count read from the live cluster through the system operator.
        int compactionTabletCount = clusterOperator.getCompactionTabletCount();
        ExceptionUtils.require(compactionTabletCount == 0, ErrorCodes.OB_CLUSTER_UPGRADE_HAVE_COMPACTION_TABLET);
    }

    @Override
    public void checkTenantCompatibility(ObClusterEntity clusterEntity) {
        // The cluster's recorded version is compared as a plain string with each tenant's
        // "compatible" parameter.
        String binaryVersion = clusterEntity.getObVersion();
        /*
         * 1. 升级到 3.x 的版本无需校验租户兼容模式
         */
        if (!ObSdkUtils.versionAfter(binaryVersion, "4.0.0.0")) {
            return;
        }

        ObOperator obOperator = systemObOperatorFactory.createObOperator(clusterEntity.getId());
        ParameterOperator parameterOperator = obOperator.parameter();
        List<ObTenantParameter> obTenantParameters = parameterOperator.listTenantParameters("compatible");
        Set<String> tenantNames = obTenantParameters.stream()
                .filter(param -> !binaryVersion.equals(param.getValue()))
                .map(ObTenantParameter::getTenantName)
                .collect(Collectors.toSet());

        ExceptionUtils.require(tenantNames.isEmpty(),
                ErrorCodes.OB_CLUSTER_UPGRADE_TENANT_COMPATIBLE_VERSION_MISMATCH,
                new Object[] {clusterEntity.getName(), tenantNames});
    }

    @Override
    public boolean isAdaptiveCompactionEnabled(ObClusterEntity cluster) {
        ParameterOperator parameterOperator = systemObOperatorFactory.createParameterOperator(cluster.getId());
        List<ObTenantParameter> adaptiveCompactionParams =
                parameterOperator.getHiddenTenantParameter(ENABLE_ADAPTIVE_COMPACTION_PARM);
        // Gives false for a null or empty result; otherwise gives true if any tenant's value
        // equals "true" in any case.
        return CollectionUtils.isNotEmpty(adaptiveCompactionParams) && adaptiveCompactionParams.stream()
                .anyMatch(p -> p.getValue().equalsIgnoreCase(Boolean.TRUE.toString()));
    }

    /**
     * Returns false when the graph has no path from the primary version to the target. Returns
     * true when the path has zero or one binary-replacing node, and also when anything throws, so
     * the check leans toward letting the upgrade go ahead.
     */
    private boolean checkNotCrossVersion(String primaryVersion, String destVersion,
            ObVersionGraph<ObUpgradeVersion> upgradeGraph) {
        try {
            /*
             * check standby cluster cross version
             */
            List<ObUpgradeVersion> upgradePath = upgradeGraph.findShortestUpgradePath(primaryVersion, destVersion);
            if (CollectionUtils.isEmpty(upgradePath)) {
                return false;
            }

            List<UpgradeNode> upgradeNodes = ClusterOperationUtils.buildUpgradeNodes(upgradePath,
                    new ObVersion(primaryVersion), new ObVersion(destVersion));
            // Steps that do not replace the binary are not counted. A path with two
            // binary-replacing nodes leaves a size of 2 and fails.
            upgradeNodes.removeIf(node -> !node.isReplaceBinary());

            return upgradeNodes.size() <= 1;
        } catch (Throwable th) {
            // Failures are logged and treated as not crossing versions.
            log.warn("Failed to check not cross version from {} to {}", primaryVersion, destVersion);
            return true;
        }
    }

    /**
     * 获取备租户所在集群对应主租户所在集群的版本
     */
    private Set<String> listPrimaryTenantVersions(ObClusterEntity cluster) {
        // Result set; returned empty when the cluster has no standby tenants.
        Set<String> versions = new HashSet<>();
        List<ObTenantEntity> standbyTenants = cluster.getTenants().stream()
                .filter(t -> t.getRole().equals(TenantRole.STANDBY))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(standbyTenants)) {
            return versions;
        }

        /*
         * find primary tenants by standby tenants
         */
        if (!ocpClusterProperty.isMultiClusterModeEnabled()) {
            // Single-cluster mode follows each standby's primary-tenant relation. It skips
            // standbys with no primary, and primaries in this same cluster (matched by id), then
            // collects the versions of the primaries' clusters.
            return standbyTenants.stream()
                    .filter(standby -> standby.getPrimaryTenant() != null)
                    .filter(standby -> !standby.getPrimaryTenant().getObCluster().getId().equals(cluster.getId()))
                    .map(standby -> standby.getPrimaryTenant().getObCluster().getObVersion())
                    .collect(Collectors.toSet());
        }
        /*
         * list primary cluster of tenant in the same ocp cluster
         */
        Set<Long> standbyTenantIds = standbyTenants.stream().map(ObTenantEntity::getId).collect(Collectors.toSet());
        // Multi-cluster mode works through leader managers. It lists tenants of the current OCP
        // cluster, keeps this cluster's standby ids that have a primary id, turns them into
        // primary tenant keys, fetches those primaries, and resolves their cluster names to
        // versions.
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        // The only use of ocpClusterManager; this branch relies on the optional bean being
        // present.
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        List<McObTenant> mcStandbyTenants =
                mcObTenantOperationManager.listMcObTenantByOcpClusterId(currentOcpClusterId).stream()
                        .filter(tenant -> standbyTenantIds.contains(tenant.getTenantId()))
                        .filter(tenant -> tenant.getPrimaryTenantId() != null)
                        .collect(Collectors.toList());
        Set<McTenantKey> primaryTenantKeys =
                mcStandbyTenants.stream().map(McTenantKey::primaryKeyOf).collect(Collectors.toSet());
        List<McObTenant> mcObTenants = mcObTenantOperationManager.listMcObTenantByTenantKeys(primaryTenantKeys);
        Set<String> clusterNames = mcObTenants.stream()
                .map(McObTenant::getClusterName)
                .filter(name -> !name.equals(cluster.getName()))
                .collect(Collectors.toSet());
        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        List<McObCluster> mcObClusters = mcObClusterOperationManager.listObClustersByNameIn(clusterNames);
        return mcObClusters.stream().map(McObCluster::getObVersion).collect(Collectors.toSet());
    }
}
