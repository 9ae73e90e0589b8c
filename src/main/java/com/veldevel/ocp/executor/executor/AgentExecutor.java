/*
 * Declares the calls platform code makes against one host's agent, grouped by area: agent config
 * and modules, host queries, files, packages, observer install directories and cgroups, the IO
 * benchmark, observer, arbitration and obshell processes, and backup storage tests. Several
 * methods share one request type, so a single instance can drive paired steps such as prepare and
 * clean. Void methods report failure only by throwing.
 */
package com.veldevel.ocp.executor.executor;

import com.veldevel.ocp.executor.model.agent.AgentModuleRequest;
import com.veldevel.ocp.executor.model.agent.UpdateAgentConfigRequest;
import com.veldevel.ocp.executor.model.arbitration.CleanArbitrationFilesRequest;
import com.veldevel.ocp.executor.model.backup.TestBackupStorageResult;
import com.veldevel.ocp.executor.model.backup.request.TestBackupStorageRequest;
import com.veldevel.ocp.executor.model.compute.CheckPortConnectResult;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.executor.model.compute.request.CheckPortConnectRequest;
import com.veldevel.ocp.executor.model.compute.request.OperationObShellProcessRequest;
import com.veldevel.ocp.executor.model.file.CheckDirEmptyResult;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;
import com.veldevel.ocp.executor.model.file.ReadRpmNameResult;
import com.veldevel.ocp.executor.model.file.request.CheckDirEmptyRequest;
import com.veldevel.ocp.executor.model.file.request.CheckDirectoryPermissionRequest;
import com.veldevel.ocp.executor.model.file.request.GetRealPathRequest;
import com.veldevel.ocp.executor.model.file.request.ReadRpmNameRequest;
import com.veldevel.ocp.executor.model.file.request.RemoveFilesRequest;
import com.veldevel.ocp.executor.model.ob.AccessObServerProcessResult;
import com.veldevel.ocp.executor.model.ob.GetObVersionInfoResult;
import com.veldevel.ocp.executor.model.ob.ImportSrsInfoRequest;
import com.veldevel.ocp.executor.model.ob.ImportTimeZoneInfoRequest;
import com.veldevel.ocp.executor.model.ob.IoBenchOutput;
import com.veldevel.ocp.executor.model.ob.ObInstallPreCheckResult;
import com.veldevel.ocp.executor.model.ob.ObProcessInfoResult;
import com.veldevel.ocp.executor.model.ob.ObUpgradeDepFileResult;
import com.veldevel.ocp.executor.model.ob.request.AccessObServerProcessRequest;
import com.veldevel.ocp.executor.model.ob.request.CleanFilesRequest;
import com.veldevel.ocp.executor.model.ob.request.GenerateIoBenchOutputRequest;
import com.veldevel.ocp.executor.model.ob.request.GetIoBenchOutputRequest;
import com.veldevel.ocp.executor.model.ob.request.GetObUpgradeDepFileRequest;
import com.veldevel.ocp.executor.model.ob.request.GetObVersionRequest;
import com.veldevel.ocp.executor.model.ob.request.HandleCGroupEnvRequest;
import com.veldevel.ocp.executor.model.ob.request.IoBenchRequest;
import com.veldevel.ocp.executor.model.ob.request.MakeArbitrationDirRequest;
import com.veldevel.ocp.executor.model.ob.request.ObClusterInstallRequest;
import com.veldevel.ocp.executor.model.ob.request.RemoveObSSLCertificateRequest;
import com.veldevel.ocp.executor.model.ob.request.StartArbitrationProcessRequest;
import com.veldevel.ocp.executor.model.ob.request.StartObServerProcessRequest;
import com.veldevel.ocp.executor.model.ob.request.StopObServerProcessRequest;
import com.veldevel.ocp.executor.model.ob.request.UploadObSSLCertificateRequest;
import com.veldevel.ocp.executor.model.obproxy.request.ObproxyProcessInfoRequest;
import com.veldevel.ocp.executor.model.pkg.DownloadPackageRequest;
import com.veldevel.ocp.executor.model.pkg.InstallPackageRequest;
import com.veldevel.ocp.executor.model.pkg.PackageInfo;
import com.veldevel.ocp.executor.model.pkg.QueryPackageInfoRequest;
import com.veldevel.ocp.executor.model.pkg.UninstallPackageRequest;
import com.veldevel.ocp.executor.model.process.GetProcessInfoResult;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.executor.model.system.UserInfo;
import com.veldevel.ocp.executor.model.system.request.CheckUserExistsRequest;
import com.veldevel.ocp.executor.model.system.request.GetDiskUsageRequest;

import java.util.List;

/**
 * Client of the agent running on one host: one method per agent call. Calls fail with an exception
 * when the agent rejects a request.
 */
public interface AgentExecutor {

    /** true when the agent answers. */
    boolean ping();

    // agent itself
    void updateAgentConfig(UpdateAgentConfigRequest request);

    /**
     * Shares its module-name list type with inactiveModules, so one request object can switch the
     * same modules on and then off.
     */
    void activeModules(AgentModuleRequest request);

    void inactiveModules(AgentModuleRequest request);

    // host and system
    HostInfoResult getRemoteHostInfo();

    DiskUsage getDiskUsage(GetDiskUsageRequest request);

    UserInfo userExists(CheckUserExistsRequest request);

    /**
     * The result sorts every checked ip into successList or failedList; for one address, new
     * CheckPortConnectRequest(ip, port) builds a one-item request.
     */
    CheckPortConnectResult checkNetworkConnect(CheckPortConnectRequest request);

    GetProcessInfoResult getProcessInfoByName(GetProcessInfoRequest request);

    // files
    CheckDirEmptyResult checkDirEmpty(CheckDirEmptyRequest request);

    /**
     * Answers with one of four values, so a missing directory or a missing user is reported apart
     * from a lack of the requested ACCESS_READ or ACCESS_WRITE permission.
     */
    HostDirectoryPermissionCheckResult checkDirectoryPermission(CheckDirectoryPermissionRequest request);

    /** the path with all symbolic links resolved, "" when it doesn't exist */
    String getRealPath(GetRealPathRequest request);

    void removeFiles(RemoveFilesRequest request);

    /**
     * Returns a single content string, which this layer doesn't parse.
     */
    ReadRpmNameResult readRpmName(ReadRpmNameRequest request);

    // packages
    List<PackageInfo> queryPackageInfo(QueryPackageInfoRequest request);

    /** fetches the package file into the agent's rpm folder and returns its path there */
    String downloadPackage(DownloadPackageRequest request);

    void installPackage(InstallPackageRequest request);

    void uninstallPackage(UninstallPackageRequest request);

    // observer install and files
    ObInstallPreCheckResult obInstallPreCheck(ObClusterInstallRequest request);

    /**
     * Takes the same request as obInstallPreCheck and obInstallCleanDirectories, so the paths
     * checked are the ones prepared and later cleaned.
     */
    void obInstallPrepareDirectories(ObClusterInstallRequest request);

    void obInstallCleanDirectories(ObClusterInstallRequest request);

    /**
     * Shares its request with obInstallCleanCGroupEnv, so setup and teardown see the same version,
     * paths and run user.
     */
    void obInstallPrepareCGroupEnv(HandleCGroupEnvRequest request);

    void obInstallCleanCGroupEnv(HandleCGroupEnvRequest request);

    void setObSystemdCgroup();

    /**
     * Needs the run user and clog link path as well; cleanArbitrationFiles later needs only
     * installPath.
     */
    void arbitrationPrepareDirectories(MakeArbitrationDirRequest request);

    void cleanArbitrationFiles(CleanArbitrationFilesRequest request);

    /**
     * cleanAllObFiles takes the identical CleanFilesRequest, so the method chosen, not the
     * request, decides how much is removed.
     */
    void cleanObDataFiles(CleanFilesRequest request);

    void cleanAllObFiles(CleanFilesRequest request);

    /**
     * Certificate contents travel inside the request; removeObSSLCertificate needs only the run
     * user, cluster name and paths.
     */
    void uploadObSSLCertificate(UploadObSSLCertificateRequest request);

    void removeObSSLCertificate(RemoveObSSLCertificateRequest request);

    GetObVersionInfoResult getObVersionFromCmdline(GetObVersionRequest request);

    ObUpgradeDepFileResult getObUpgradeDepFile(GetObUpgradeDepFileRequest request);

    // io benchmark
    void obIoBench(IoBenchRequest request);

    /**
     * Returns rows of the same IoBenchStair shape that generateObIoBenchOutput takes.
     */
    IoBenchOutput getObIoBenchOutput(GetIoBenchOutputRequest request);

    void generateObIoBenchOutput(GenerateIoBenchOutputRequest request);

    // observer process
    void startObServerProcess(StartObServerProcessRequest request);

    void startArbitrationProcess(StartArbitrationProcessRequest request);

    void stopObServerProcess(StopObServerProcessRequest request);

    /**
     * Reports accessible, the exit code and the output of the attempt made with the request's ip,
     * port, username and password.
     */
    AccessObServerProcessResult accessObServerProcess(AccessObServerProcessRequest request);

    /**
     * The request holds only sqlPort, so the process is found by that port alone.
     */
    ObProcessInfoResult getObProcessInfo(ObproxyProcessInfoRequest request);

    /**
     * Takes the same fields as importSrsInfo: paths, address, port, root sys password, tenant and
     * task token.
     */
    void importTimeZoneInfo(ImportTimeZoneInfoRequest request);

    void importSrsInfo(ImportSrsInfoRequest request);

    // obshell
    void startObShellProcess(OperationObShellProcessRequest request);

    /**
     * Shares its request with startObShellProcess and removeObShellAgent, so one instance covers a
     * host's whole obshell lifecycle.
     */
    void stopObShellProcess(OperationObShellProcessRequest request);

    /** removes the host's obshell agent from its obshell cluster (its membership files) */
    void removeObShellAgent(OperationObShellProcessRequest request);

    // backup storage
    TestBackupStorageResult testBackupStorage(TestBackupStorageRequest request);

    /** writes the process's /proc/<pid>/oom_score_adj (-1000: never chosen by the OOM killer) */
    void setProcessOomScoreAdj(Integer pid, Integer oomScoreAdj);
}
