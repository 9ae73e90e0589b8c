/*
 * Declares host-side operations for observer and arbitration deployments, each keyed by host id.
 * They cover pre-checks, directory and cgroup preparation and cleanup, io bench runs, process
 * start and info, time zone and srs import, and obshell server control.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObProcessInfoResult;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.cluster.param.StartObServerProcessParam;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import java.util.Optional;

public interface ClusterHostOperationService {

    void obInstallPreCheck(Long hostId, String clusterName, String obVersion, ObPath obPath);

    void checkObPathUsage(Long hostId, ObPath obPath, ObStartupParameters startupParameters);

    void obInstallPrepareDirectories(Long hostId, String clusterName, String obVersion, ObPath obPath, String runUser);

    /**
     * Arbitration variant of directory preparation: it takes explicit install and run paths and a
     * clog link path instead of an ObPath and cluster name.
     */
    void arbitrationInstallPrepareDirectories(Long hostId, String installPath, String runPath, String runUser,
            String clogSymbolicLinkPath);

    void obInstallPrepareCGroupEnv(Long hostId, String obVersion, ObPath obPath, String runUser);

    void obInstallCleanDirectories(Long hostId, String clusterName, ObPath obPath);

    void obInstallCleanCGroupEnv(Long hostId, String obVersion, ObPath obPath);

    void setObServerProcessToSystemdCgroup(Long hostId);

    /**
     * The three io bench calls take a primitive long host id, so unlike the Long-taking methods
     * they can't receive null.
     */
    void doIoBench(long hostId, String clusterName, ObPath obPath, String runUser);

    void checkIoBenchOutput(long hostId, ObPath obPath);

    void generateIoBenchOutput(long hostId, String runPath, String runUser);

    void startObServerProcess(Long hostId, ObPath obPath, String runUser, ObServerStartupMode startupMode);

    /**
     * Longer overload of the call above; it also takes the cluster entity and a
     * StartObServerProcessParam.
     */
    void startObServerProcess(Long hostId, ObClusterEntity clusterEntity, ObPath obPath, String runUser,
            StartObServerProcessParam param, ObServerStartupMode startupMode);

    boolean isObServerProcessAccessible(Long hostId, String username, String password);

    void cleanDataFiles(Long hostId, String clusterName, ObPath obPath);

    void cleanAllFiles(Long hostId, String clusterName, ObPath obPath);

    /**
     * Cleans by install path only, without a cluster name or ObPath.
     */
    void cleanArbitrationFiles(Long hostId, String installPath);

    /**
     * Returns the result directly, where tryGetObProcessInfo below wraps it in an Optional; both
     * take a primitive int sql port.
     */
    ObProcessInfoResult getObProcessInfo(Long hostId, int sqlPort);

    Optional<ObProcessInfoResult> tryGetObProcessInfo(Long hostId, int sqlPort);

    /**
     * Both imports take a server address, the root sys password and a tenant name besides host and
     * path.
     */
    void importTimeZoneInfo(Long hostId, ObPath obPath, ObServerAddr obServerAddr, String rootSysPassword,
            String tenantName);

    void importSrsInfo(Long hostId, ObPath obPath, ObServerAddr obServerAddr, String rootSysPassword,
            String tenantName);

    /**
     * Takes port, ip and a password as well as the two paths.
     */
    void startObShellServerProcess(Long hostId, String installPath, String runPath, Integer port, String ip,
            String password);

    void stopShellServerProcess(Long hostId, String installPath);
}
