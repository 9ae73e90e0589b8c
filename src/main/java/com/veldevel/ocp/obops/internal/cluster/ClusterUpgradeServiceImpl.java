/*
 * Provides upgrade helper operations on a cluster: running the virtual schema upgrade, deleting
 * staged "rpms/" files on the root server's host, running a root inspection and polling its
 * failed-item list with retries, and loading the upgrade dependency graph. The graph is read from
 * the first available source: an object-storage file for the version, then the configured local
 * YAML path if the file exists, then the file bundled in the jar.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.common.lang.pattern.InterruptibleRetryer;
import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObUpgradeVersion;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.core.version.ob.ObVersionGraph;
import com.veldevel.ocp.core.version.ob.impl.ObVersionGraphImpl;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterUpgradeService;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ClusterUpgradeServiceImpl implements ClusterUpgradeService {

    /**
     * Name of the bundled dependency file used as the last fallback.
     */
    private static final String OCEANBASE_UPGRADE_DEP_FILE_NAME = "oceanbase_upgrade_dep.yml";

    @Autowired
    ClusterDaoManager clusterDaoManager;

    @Autowired
    HostManager hostManager;

    @Autowired
    UserObOperatorFactory userObOperatorFactory;

    @Autowired
    ObUpgradeDepService obUpgradeDepService;

    @Autowired
    PropertyManager propertyManager;

    /**
     * Runs through an operator from the user operator factory, on the cluster identified by
     * clusterId.
     */
    public void upgradeVirtualSchema(Long clusterId) {
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);
        log.info("upgrade virtual schema on primary cluster, id={}", clusterId);
        operator.upgradeVirtualSchema();
    }

    public void cleanUpgradeFiles(Long clusterId) {
        // Only the root server's host is cleaned; other servers are not touched here.
        ObServerEntity rootServer = clusterDaoManager.getRootServer(clusterId);
        log.info("begin to clean upgrade files on {}", rootServer.getIp());
        Long hostId = rootServer.getHostId();
        HostOperationService hostOperationService = Beans.hostOperationService();
        // Removes the relative path "rpms/" on that host.
        hostOperationService.removeFiles(hostId, Collections.singletonList("rpms/"));
        log.info("clean upgrade files finished on {}", rootServer.getIp());
    }

    /**
     * Starts the inspection, then polls until the failed list is empty. The retryer receives
     * waitPeriod and waitTimes, and the last poll's result decides the outcome.
     */
    public void rootInspect(Long clusterId, int waitTimes, int waitPeriod) {
        // This local variable, fetched from the bean context, shadows the injected field of the
        // same name.
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);

        // The returned version is discarded; the call is made before the inspection starts.
        operator.getObVersion();
        operator.runRootInspect();
        Callable<Boolean> callable = () -> {
            List<String> failedList = operator.listUpgradeInspectFailedInfo();
            log.info("check rootInspect, failedList={}", failedList);
            // An empty or null failed list counts as success.
            return CollectionUtils.isEmpty(failedList);
        };
        Boolean isOk = InterruptibleRetryer.callWithLastResult(callable, waitPeriod, waitTimes);
        // Raises "root inspection failed" based on the final polled result.
        ExceptionUtils.unExpected(isOk, "root inspection failed");
    }

    @Override
    public ObVersionGraph<ObUpgradeVersion> getObVersionUpgradeGraph(ObVersion obVersion) throws IOException {
        // Object storage takes precedence when it holds a dependency file for this version.
        Optional<File> objectFileOptional = obUpgradeDepService.getObUpgradeDepFile(obVersion);
        if (objectFileOptional.isPresent()) {
            File objectFile = objectFileOptional.get();
            log.info("read ob upgrade dep from object storage, obVersion={}, objectFile={}", obVersion, objectFile);
            return ObVersionGraphImpl.fromFile(objectFile);
        }

        String obUpgradeDepConfPath = propertyManager.getObUpgradeDependenciesConfYamlFullPathName();
        log.debug("obUpgradeDepConfPath = {}", obUpgradeDepConfPath);
        // An unset or empty path skips the local lookup. A set path whose file does not exist logs
        // a warning and falls through to the bundled resource.
        if (StringUtils.isNotEmpty(obUpgradeDepConfPath)) {
            File localConfigFile = new File(obUpgradeDepConfPath);
            if (localConfigFile.exists()) {
                log.info("read ob upgrade dep from local file {}", obUpgradeDepConfPath);
                return ObVersionGraphImpl.fromFile(localConfigFile);
            }
            log.warn("read ob upgrade dep from local file failed, file {} not exists", obUpgradeDepConfPath);
        }

        log.info("read ob upgrade dep from resource file {} in jar", OCEANBASE_UPGRADE_DEP_FILE_NAME);
        // IOException from any source propagates to the caller; the cross-version check catches it
        // and skips the check.
        return ObVersionGraphImpl.fromResource(OCEANBASE_UPGRADE_DEP_FILE_NAME);
    }

}
