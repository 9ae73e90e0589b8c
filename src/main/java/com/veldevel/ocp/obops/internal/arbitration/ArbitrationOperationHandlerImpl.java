/*
 * Runs host-level actions for an arbitration service, each against the host recorded on its
 * entity, and reads arbitration state from clusters through SDK operators. Uninstall and install
 * first obtain a distributed lock named from a per-action prefix and the host's inner IP, block in
 * tryLockUntilSuccess until it is held, and release it in a finally block. Uninstall removes the
 * installed package whose version and build match the entity's version, if any, then cleans the
 * arbitration files under the install path; install downloads and installs a named package into
 * that path. The query methods ask each cluster's arbitration operator for degraded log streams or
 * server arbitration status.
 */
package com.veldevel.ocp.obops.internal.arbitration;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.executor.model.pkg.PackageInfo;
import com.veldevel.ocp.obops.arbitration.ArbitrationOperationHandler;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObLogStream;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObServerArbitrationStatus;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ArbitrationOperationHandlerImpl implements ArbitrationOperationHandler {

    /**
     * Lock key prefixes are followed by the host's inner IP address, so each lock covers one host;
     * the two prefixes differ, so an uninstall and an install on the same host take separate
     * locks.
     */
    private static final String CLEAN_ARBITRATION_LOCK_KEY_PREFIX = "clean_arbitration_host_";
    private static final String INSTALL_ARBITRATION_RPM_LOCK_KEY_PREFIX = "install_arbitration_rpm_host_";
    /**
     * Package name looked up on the host when searching for the installed build to uninstall.
     */
    private static final String PACKAGE_NAME = "oceanbase";

    @Resource
    private LockManager lockManager;
    @Resource
    private HostOperationService hostOperationService;
    @Resource
    private ClusterHostOperationService clusterHostOperationService;
    @Resource
    private ArbitrationDaoManager arbitrationDaoManager;
    @Resource
    private UserObOperatorFactory obOperatorFactory;
    @Resource
    private TenantDaoManager tenantDaoManager;
    @Resource
    private SoftwarePackageService softwarePackageService;

    public void uninstallArbitrationService(Long arbitrationId) {
        ArbitrationServiceEntity entity = arbitrationDaoManager.nullSafeGet(arbitrationId);
        HostEntity host = entity.getHost();
        String lockKey = CLEAN_ARBITRATION_LOCK_KEY_PREFIX + host.getInnerIpAddress();
        // The second argument is ten minutes expressed in seconds, 600.
        Lock lock = lockManager.obtain(lockKey, (int) TimeUnit.MINUTES.toSeconds(10));
        //sync get host lock
        tryLockUntilSuccess(lock, lockKey, 50, 20);
        try {

            String targetVersion = entity.getVersion();
            log.info("uninstall arbitration on host {}", host.getInnerIpAddress());
            //uninstall rpm
            ObVersion version = new ObVersion(targetVersion);
            List<PackageInfo> packageInfos = hostOperationService.getPackageInfo(host.getId(), PACKAGE_NAME);
            // Compares each installed package's version plus build number with the version parsed
            // from the entity, taking the first equal one; with no match the uninstall is skipped
            // but file cleanup still runs.
            Optional<PackageInfo> optional = packageInfos.stream()
                .filter(pkg -> version.equals(obVersion(pkg)))
                .findFirst();
            if (optional.isPresent()) {
                hostOperationService
                    .uninstallRpm(host.getId(), optional.get().getFullPackageName(), entity.getInstallPath());
            } else {
                log.warn("Package version {} was not found on host:{}, just skip to uninstall.",
                    targetVersion, host.getId());
            }
            //clean arbitration files
            clusterHostOperationService
                .cleanArbitrationFiles(host.getId(), entity.getInstallPath());
        } finally {
            lock.unlock();
        }
    }

    public void installArbitrationRpm(Long arbitrationId, String rpmName) {
        ArbitrationServiceEntity entity = arbitrationDaoManager.nullSafeGet(arbitrationId);
        SoftwarePackageMeta softwarePackageMeta = softwarePackageService.nullSafeGetPackageByName(rpmName);
        String lockKey = INSTALL_ARBITRATION_RPM_LOCK_KEY_PREFIX + entity.getHost().getInnerIpAddress();
        Lock lock = lockManager.obtain(lockKey, (int) TimeUnit.MINUTES.toSeconds(10));
        //sync get host lock
        tryLockUntilSuccess(lock, lockKey, 50, 20);
        try {
            hostOperationService.downloadAndInstallRpm(entity.getHost().getId(), softwarePackageMeta,
                entity.getInstallPath(), true);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<ObTenantEntity> listDegradedTenants(Long arbitrationId) {
        ArbitrationServiceEntity entity = arbitrationDaoManager.nullSafeGet(arbitrationId);
        List<ObTenantEntity> tenants = new ArrayList<>();
        // Adds each distinct tenant that owns a degraded log stream in the cluster.
        // Clusters with no degraded streams add nothing.
        for (ObClusterEntity cluster : entity.getClusters()) {
            ArbitrationOperator arbitrationOperator = obOperatorFactory.createArbitrationOperator(cluster.getId());
            List<ObLogStream> obLogStreams = arbitrationOperator.listDegradedObLogStream();
            // Distinct is applied per cluster only, so the same tenant id seen in two clusters
            // yields two entries, one per cluster.
            if (CollectionUtils.isNotEmpty(obLogStreams)) {
                obLogStreams.stream().map(ObLogStream::getTenantId).distinct().forEach(obTenantId -> {
                    ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(cluster.getId(), obTenantId);
                    tenants.add(tenantEntity);
                });
            }
        }
        return tenants;
    }

    @Override
    public List<ObServerArbitrationStatus> listObServerArbitrationStatus(Long clusterId) {
        ArbitrationOperator arbitrationOperator = obOperatorFactory.createArbitrationOperator(clusterId);
        // A fresh operator is created for the given cluster on each call; no result is cached
        // here.
        return arbitrationOperator.listObArbitrationStatus();
    }

    public void tryLockUntilSuccess(Lock lock, String lockKey, int retryTimes, int waitSeconds) {
        // Each attempt waits up to waitSeconds for the lock, and the retry ends at the first true
        // result or at the retryTimes limit; the callers here pass 50 and 20, so up to 50 waits of
        // 20 seconds, about 1000 seconds in total.
        Retry.executeUntilWithLimit(() -> {
            try {
                log.info("Begin to try lock clean arbitration key:{}", lockKey);
                return lock.tryLock(waitSeconds, TimeUnit.SECONDS);
            } catch (Exception ex) {
                log.warn("Failed to try lock clean arbitration key:{}", lockKey, ex);
            }
            return false;

        }, success -> success, retryTimes);
    }

    private ObVersion obVersion(PackageInfo pkg) {
        // The build number string is parsed as a long, so a non-numeric build number throws
        // NumberFormatException out of the uninstall stream.
        return new ObVersion(pkg.getVersion(), Long.parseLong(pkg.getBuildNumber()));
    }

}
