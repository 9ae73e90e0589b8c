/*
 * Runs precondition checks for arbitration service upgrades and fills an arbitration service view
 * with tenant and degraded log stream details. The version check compares the current and target
 * arbitration versions under a rule chosen by a property. It then has the cluster operation
 * service match each bound cluster's database version against the target. Other checks reject the
 * operation when degraded tenants exist or when no package fits a host's architecture and
 * operating system.
 */
package com.veldevel.ocp.obops.internal.arbitration.helper;

import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.arbitration.ArbitrationOperationHandler;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.obops.arbitration.model.RelatedCluster;
import com.veldevel.ocp.obops.internal.cluster.ClusterOperationServiceImpl;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObLogStream;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class ArbitrationOperationHelper {

    @Resource
    private ClusterOperationServiceImpl clusterOperationService;

    @Resource
    private PropertyManager propertyManager;

    /**
     * Supplies the degraded tenants of an arbitration service.
     */
    @Resource
    private ArbitrationOperationHandler arbitrationOperationHandler;

    @Resource
    private SoftwarePackageService softwarePackageService;

    /**
     * Creates per-cluster operators whose arbitration view lists degraded log streams.
     */
    @Resource
    private SystemObOperatorFactory obOperatorFactory;

    /**
     * Source of the tenants listed under each related cluster.
     */
    @Resource
    private TenantDaoManager tenantDaoManager;

    /**
     * With downgrade allowed, only short versions go to ObSdkUtils.versionAfter, so build numbers
     * are ignored. Otherwise ObVersion ordering must place the current version strictly below the
     * target, so targeting the same version fails.
     */
    public void checkArbitrationUpgradeVersion(ArbitrationServiceEntity arbitration, ObVersion destVersion) {
        ObVersion current = new ObVersion(arbitration.getVersion());
        if (propertyManager.isAllowArbitrationDowngrade()) {
            ExceptionUtils.require(ObSdkUtils.versionAfter(destVersion.getShortVersion(), current.getShortVersion()),
                    ErrorCodes.ARBITRATION_UPGRADE_TARGET_VERSION_INVALID, destVersion.getShortVersion(),
                    current.getShortVersion());
        } else {
            ExceptionUtils.require(current.compareTo(destVersion) < 0,
                    ErrorCodes.ARBITRATION_UPGRADE_TARGET_VERSION_INVALID, destVersion.getFullVersion(),
                    current.getFullVersion());
        }

        // check related cluster ob version and arbitration version
        List<ObClusterEntity> clusters = arbitration.getClusters();
        // Clusters are grouped by the version string of their first server, which is parsed as a
        // build version. Each cluster therefore needs at least one server.
        Map<String, List<ObClusterEntity>> buildVersionMap =
                clusters.stream().collect(Collectors.groupingBy(
                        cluster -> ((ObServerEntity) cluster.getServers().get(0)).getVersion()));
        // Checks one representative cluster per distinct build version.
        buildVersionMap.forEach((buildVersion, clusterList) -> {
            ObVersion clusterObVersion = ObVersion.fromBuildVersion(buildVersion);
            clusterOperationService.checkObArbitrationVersionMatched(clusterList.get(0),
                    clusterObVersion.getFullVersion(), destVersion.getFullVersion());
        });
        // Each cluster is then checked on its own as well, again taking its version from its first
        // server.
        for (ObClusterEntity cluster : clusters) {
            ObVersion obVersion = ObVersion.fromBuildVersion(((ObServerEntity) cluster.getServers().get(0)).getVersion());
            clusterOperationService.checkObArbitrationVersionMatched(cluster, obVersion.getFullVersion(),
                    destVersion.getFullVersion());
        }
    }

    /**
     * A null or empty list passes. Otherwise only the first degraded tenant is named in the error,
     * even when several exist.
     */
    public void checkNotDegradedTenant(Long arbitrationId) {
        List<ObTenantEntity> degradedTenants = arbitrationOperationHandler.listDegradedTenants(arbitrationId);
        if (CollectionUtils.isNotEmpty(degradedTenants)) {
            ObTenantEntity tenant = degradedTenants.get(0);
            ExceptionUtils.unExpected(false, ErrorCodes.ARBITRATION_CLUSTER_HAVE_DEGRADED_TENANT,
                    tenant.getObCluster().getName(), tenant.getName());
        }
    }

    /**
     * One package listing for the version's short form and build number serves every service. Each
     * host's architecture, together with the given os, must then match one listed package.
     */
    public void checkArbRpmExists(List<ArbitrationServiceEntity> arbitrationServices, String fullVersion, String os) {
        ObVersion version = new ObVersion(fullVersion);
        List<SoftwarePackageMeta> softwarePackageMetas = softwarePackageService.listPackage(
                FileType.OB_SERVER_INSTALL_PACKAGE, "oceanbase",
                version.getShortVersion(), String.valueOf(version.getBuildNumber()));

        for (ArbitrationServiceEntity arbitration : arbitrationServices) {
            String arch = arbitration.getHost().getArchitecture();
            boolean exists = softwarePackageMetas.stream()
                    .anyMatch(rpm -> arch.equals(rpm.getArchitecture())
                            && os.equals(rpm.getOperatingSystem()));
            // This name only feeds the error message and is built even when the package exists.
            String obRpmName = RpmUtils.buildObRpmName(fullVersion, arch, os, "");
            ExceptionUtils.require(exists, ErrorCodes.FILE_META_NOT_FOUND, "oceanbase", obRpmName);
        }
    }

    /**
     * Mutates arbitrationService by appending one RelatedTenant per stored tenant to each related
     * cluster's tenant list. Clusters not counted as running normal still get their tenants, each
     * with an empty degraded list, and no operator is created for them.
     */
    public void attachTenantAndDegradedObLogStream(ArbitrationServiceEntity entity,
            ArbitrationServiceInfo arbitrationService) {
        // only query degraded log stream of clusters running normal
        List<Long> connectableClusters = entity.getClusters().stream().filter(
                        cluster -> cluster.getStatus().canBeConnected() && !cluster.getStatus().isUnavailable())
                .map(ObClusterEntity::getId).collect(Collectors.toList());
        for (RelatedCluster cluster : arbitrationService.getClusters()) {
            List<ObLogStream> obLogStreams = new ArrayList<>();
            // Log streams are fetched once per cluster and split by tenant below.
            if (connectableClusters.contains(cluster.getId())) {
                ArbitrationOperator arbitrationOperator =
                        obOperatorFactory.createObOperator(cluster.getId()).arbitration();
                obLogStreams.addAll(arbitrationOperator.listDegradedObLogStream());
            }
            for (ObTenantEntity tenantEntity : tenantDaoManager.listTenant(cluster.getId())) {
                RelatedCluster.RelatedTenant tenant = new RelatedCluster.RelatedTenant();
                tenant.setId(tenantEntity.getId());
                tenant.setName(tenantEntity.getName());
                tenant.setObTenantId(tenantEntity.getObTenantId());
                tenant.setArbitrationStatus(tenantEntity.getArbitrationStatus());
                // Matches on the tenant's obTenantId, not its metadb id. Duplicate ids are
                // dropped: streams (1001, 1), (1001, 1) and (1002, 1) give tenant 1001 the list
                // [1].
                List<Long> degradedLsIdList = obLogStreams.stream().filter(
                        l -> l.getTenantId().equals(tenant.getObTenantId())).map(ObLogStream::getLsId).distinct()
                        .collect(Collectors.toList());
                tenant.setDegradedLsIdList(degradedLsIdList);
                // Appends, so running this twice on the same view duplicates the tenants.
                cluster.getTenants().add(tenant);
            }
        }
    }
}
