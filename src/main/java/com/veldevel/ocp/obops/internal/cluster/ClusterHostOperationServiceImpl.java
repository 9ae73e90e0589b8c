/*
 * Turns cluster-level operations for one host into requests to that host's agent. Most methods
 * build a request object from their arguments, get an AgentExecutor for the host id from
 * RemoteExecutorFactory, and make a single call on it. A few add logic of their own: the install
 * pre-check fails on any failed item and may add a CPU flag check, the path usage check picks a
 * disk requirement from startup parameters, and the full process start builds the root server list
 * and address type. The io bench, clean-all, time zone import and SRS import requests go to
 * AgentAsyncTaskHelper with a newly generated task token instead of to an executor. No state is
 * kept apart from the injected services and constants.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.Architecture;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.arbitration.CleanArbitrationFilesRequest;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.executor.model.compute.request.OperationObShellProcessRequest;
import com.veldevel.ocp.executor.model.ob.AccessObServerProcessResult;
import com.veldevel.ocp.executor.model.ob.ImportSrsInfoRequest;
import com.veldevel.ocp.executor.model.ob.ImportTimeZoneInfoRequest;
import com.veldevel.ocp.executor.model.ob.IoBenchOutput;
import com.veldevel.ocp.executor.model.ob.IoBenchStair;
import com.veldevel.ocp.executor.model.ob.ObInstallPreCheckResult;
import com.veldevel.ocp.executor.model.ob.ObInstallPreCheckResultItem;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObProcessInfoResult;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.executor.model.ob.StartObServerProcessArguments;
import com.veldevel.ocp.executor.model.ob.request.AccessObServerProcessRequest;
import com.veldevel.ocp.executor.model.ob.request.CleanFilesRequest;
import com.veldevel.ocp.executor.model.ob.request.GenerateIoBenchOutputRequest;
import com.veldevel.ocp.executor.model.ob.request.GetIoBenchOutputRequest;
import com.veldevel.ocp.executor.model.ob.request.HandleCGroupEnvRequest;
import com.veldevel.ocp.executor.model.ob.request.IoBenchRequest;
import com.veldevel.ocp.executor.model.ob.request.MakeArbitrationDirRequest;
import com.veldevel.ocp.executor.model.ob.request.ObClusterInstallRequest;
import com.veldevel.ocp.executor.model.ob.request.StartObServerProcessRequest;
import com.veldevel.ocp.executor.model.obproxy.request.ObproxyProcessInfoRequest;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.cluster.param.StartObServerProcessParam;
import com.veldevel.ocp.obops.parameter.param.ObParameterParam;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import jakarta.annotation.Nullable;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service. Every method that talks to the agent directly creates its own AgentExecutor for
 * the host id on each call, so no executor is cached or shared between calls or threads.
 */
@Slf4j
@Service
public class ClusterHostOperationServiceImpl implements ClusterHostOperationService {

    /**
     * Startup parameter names that checkObPathUsage matches exactly and case-sensitively. When
     * datafile_size is present it takes precedence, and datafile_disk_percentage is then not
     * looked at.
     */
    private static final String STARTUP_PARAMETER_DATAFILE_SIZE = "datafile_size";
    private static final String STARTUP_PARAMETER_DATAFILE_DISK_PERCENTAGE = "datafile_disk_percentage";
    /**
     * checkLse requires this CPU flag in the agent's reported flag list before it treats LSE as
     * available.
     */
    private static final String ATOMIC_FLAG = "atomics";
    /**
     * Percentage passed to checkDiskAvailablePercentage for the data path when the startup
     * parameters name neither datafile_size nor datafile_disk_percentage.
     */
    private static final int DATA_PATH_DEFAULT_AVAILABLE_PERCENTAGE_REQUIREMENT = 90;
    /**
     * Fixed percentage for the install path check. Unlike the data path requirement, startup
     * parameters cannot change it.
     */
    private static final int INSTALL_PATH_DEFAULT_AVAILABLE_PERCENTAGE_REQUIREMENT = 10;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;
    @Autowired
    private HostOperationService hostOperationService;
    @Autowired
    private HostService hostService;
    @Autowired
    private ObServerRepository obServerRepository;
    @Autowired
    private PropertyManager propertyManager;

    @Override
    public void obInstallPreCheck(Long hostId, String clusterName, String obVersion, ObPath obPath) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        ObClusterInstallRequest request = ObClusterInstallRequest.builder()
                .obClusterName(clusterName)
                .obVersion(obVersion)
                .obPath(obPath)
                .build();
        ObInstallPreCheckResult preCheckResult = agentExecutor.obInstallPreCheck(request);
        for (ObInstallPreCheckResultItem resultItem : preCheckResult.getCheckResults()) {
            log.info("ob install pre check for {}, expect {}, passed={}",
                    resultItem.getTarget(), resultItem.getDescription(), resultItem.isPassed());
        }
        // This branch only chooses the log line. The failure itself is raised by the require call
        // that follows, so both outcomes are logged before any throw.
        if (preCheckResult.allPassed()) {
            log.info("all ob install pre check passed");
        } else {
            log.info("ob install pre check {} items failed", preCheckResult.failCount());
        }
        ExceptionUtils.require(preCheckResult.allPassed(), ErrorCodes.COMMON_UNEXPECTED,
                "ob install pre check failed", "ob install pre check failed, maybe from another observer, please check");
        Version curVersion = new Version(obVersion);
        // The host record is read only after the pre-check passes, so a host that fails pre-check
        // never reaches the architecture test.
        Host host = hostService.findHost(hostId);
        if (curVersion.compareTo(new Version("4.1.0.0")) >= 0 && StringUtils.equals(
                Architecture.ARM.toString(), host.getArchitecture())) {
            // Remote host info comes from the same executor that ran the pre-check.
            HostInfoResult hostInfoResult = agentExecutor.getRemoteHostInfo();
            checkLse(hostInfoResult);
        }
    }

    /**
     * Does nothing when the arm-lse-supported property is off, or when the agent reports a null or
     * empty CPU flag list. When flags are present and the host kind is exactly "host", the missing
     * atomics flag throws COMMON_UNEXPECTED and stops the deployment. Any other kind, which the
     * message calls a container, only logs a warning and lets the deployment continue.
     */
    private void checkLse(HostInfoResult hostInfoResult) {
        if (!propertyManager.isArmLseSupported()) {
            log.info("ocp.operation.ob.host.arm-lse-supported is false, skip the LSE check.");
            return;
        }
        if (CollectionUtils.isNotEmpty(hostInfoResult.getCpuFlags())) {
            // The flags are copied into a set so that both branches below do a single contains
            // lookup on it.
            Set<String> cpuFlagsSet = new HashSet<>(hostInfoResult.getCpuFlags());
            if (StringUtils.equals("host", hostInfoResult.getHostKind())) {
                ExceptionUtils.require(cpuFlagsSet.contains(ATOMIC_FLAG), ErrorCodes.COMMON_UNEXPECTED,
                        "Large System Extensions (LSE) not supported by host, observer cannot be deployed, "
                                + "please contact tech supporter.");
            } else {
                if (!cpuFlagsSet.contains(ATOMIC_FLAG)) {
                    log.warn("Large System Extensions (LSE) not supported by container, which is required by observer, "
                            + "please contact tech supporter.");
                }
            }
        }
    }

    /**
     * Checks the data path first and the install path second. A failing check in
     * HostOperationService throws and skips the install path check and the final log line. An
     * explicit datafile_size is parsed by DataSize.parse and checked as an absolute size.
     * Otherwise datafile_disk_percentage is checked as a percentage, falling back to 90. The
     * install path is then always checked against 10.
     */
    @Override
    public void checkObPathUsage(Long hostId, ObPath obPath, ObStartupParameters startupParameters) {
        String dataPath = obPath.getDataPath();
        log.info("ob path usage check for data path: {}, hostId: {}", dataPath, hostId);

        // check data path size
        Optional<DataSize> dataFileSize = startupParameters
                .stream()
                .filter(p -> StringUtils.equals(p.getName(), STARTUP_PARAMETER_DATAFILE_SIZE))
                .findAny()
                .map(ObParameterParam::getValue)
                .map(DataSize::parse);
        // If datafile_size appears more than once in the parameters, findAny may return any one of
        // the matching values, and only that one is checked.
        if (dataFileSize.isPresent()) {
            hostOperationService.checkDiskAvailableSize(hostId, dataPath, dataFileSize.get());
        } else {
            // Integer.valueOf throws NumberFormatException for a non-numeric value. For example,
            // "60" yields 60, and with no such parameter the default 90 is used.
            Integer dataFileDiskPercentage = startupParameters
                    .stream()
                    .filter(p -> StringUtils.equals(p.getName(), STARTUP_PARAMETER_DATAFILE_DISK_PERCENTAGE))
                    .findAny()
                    .map(ObParameterParam::getValue).map(Integer::valueOf)
                    .orElse(DATA_PATH_DEFAULT_AVAILABLE_PERCENTAGE_REQUIREMENT);
            hostOperationService.checkDiskAvailablePercentage(hostId, dataPath, dataFileDiskPercentage);
        }

        //check install path size
        String installPath = obPath.getInstallPath();
        log.info("ob path usage check for install path: {}, hostId: {}", installPath, hostId);
        // The install path requirement does not depend on which data path branch ran above.
        hostOperationService.checkDiskAvailablePercentage(hostId, installPath,
                INSTALL_PATH_DEFAULT_AVAILABLE_PERCENTAGE_REQUIREMENT);

        log.info("ob path usage check done, all check passed");
    }

    /**
     * Builds the same request type as the pre-check but adds the run user, so the agent gets the
     * owner for the directories it prepares.
     */
    @Override
    public void obInstallPrepareDirectories(Long hostId, String clusterName,
            String obVersion, ObPath obPath, String runUser) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        ObClusterInstallRequest request = ObClusterInstallRequest.builder()
                .obClusterName(clusterName)
                .obVersion(obVersion)
                .runUser(runUser)
                .obPath(obPath)
                .build();
        agentExecutor.obInstallPrepareDirectories(request);
    }

    /**
     * Prepares directories for an arbitration install. The clog symbolic link path and run user
     * are passed to the agent as given, with no checks here.
     */
    @Override
    public void arbitrationInstallPrepareDirectories(Long hostId, String installPath, String runPath, String runUser,
            String clogSymbolicLinkPath) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        MakeArbitrationDirRequest request = MakeArbitrationDirRequest.builder()
                .installPath(installPath)
                .runPath(runPath)
                .runUser(runUser)
                .clogSymbolicLinkPath(clogSymbolicLinkPath)
                .build();
        agentExecutor.arbitrationPrepareDirectories(request);
    }

    /**
     * Prepares the cgroup environment for the given version and paths, with runUser carried in the
     * request.
     */
    @Override
    public void obInstallPrepareCGroupEnv(Long hostId, String obVersion, ObPath obPath, String runUser) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        HandleCGroupEnvRequest request = HandleCGroupEnvRequest.builder()
                .obVersion(obVersion)
                .obPath(obPath)
                .runUser(runUser)
                .build();
        agentExecutor.obInstallPrepareCGroupEnv(request);
    }

    /**
     * Cleanup counterpart of obInstallPrepareDirectories. The request carries only the cluster
     * name and paths, with no version or run user.
     */
    @Override
    public void obInstallCleanDirectories(Long hostId, String clusterName, ObPath obPath) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        ObClusterInstallRequest request = ObClusterInstallRequest.builder()
                .obClusterName(clusterName)
                .obPath(obPath)
                .build();
        agentExecutor.obInstallCleanDirectories(request);
    }

    /**
     * Cleanup counterpart of obInstallPrepareCGroupEnv. Unlike the prepare call, the request
     * carries no run user.
     */
    @Override
    public void obInstallCleanCGroupEnv(Long hostId, String obVersion, ObPath obPath) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        HandleCGroupEnvRequest request = HandleCGroupEnvRequest.builder()
                .obVersion(obVersion)
                .obPath(obPath)
                .build();
        agentExecutor.obInstallCleanCGroupEnv(request);
    }

    /**
     * Needs only the host id, since the agent call takes no request object.
     */
    @Override
    public void setObServerProcessToSystemdCgroup(Long hostId) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        agentExecutor.setObSystemdCgroup();
    }

    /**
     * Starts the io benchmark as an agent async task instead of a blocking executor call. The
     * token is generated here, set on the request before hand-off, and logged so the task can be
     * matched in logs. checkIoBenchOutput reads io bench output using the run and install paths
     * from the same ObPath.
     */
    @Override
    public void doIoBench(long hostId, String clusterName, ObPath obPath, String runUser) {
        IoBenchRequest request = IoBenchRequest.builder().obClusterName(clusterName).obPath(obPath).runUser(runUser)
                .build();
        // set task token
        String taskToken = AgentAsyncTaskHelper.generateToken();
        log.info("[doIoBench]: generate agent async task token:{}", taskToken);
        request.setTaskToken(taskToken);
        AgentAsyncTaskHelper.obIoBench(request, hostId);
    }

    /**
     * Fetches the io bench output using only the run and install paths from obPath, then leaves
     * the judgment to HostOperationService. A failed check there propagates, and the "passed" line
     * is not logged.
     */
    @Override
    public void checkIoBenchOutput(long hostId, ObPath obPath) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        GetIoBenchOutputRequest request = GetIoBenchOutputRequest.builder()
                .runPath(obPath.getRunPath())
                .installPath(obPath.getInstallPath())
                .build();
        IoBenchOutput output = agentExecutor.getObIoBenchOutput(request);
        log.info("check ob io bench output {}", obPath);
        hostOperationService.checkIoBenchOutput(output);
        log.info("check ob io bench output passed");
    }

    /**
     * Writes io bench output from the io performance already stored on the host record instead of
     * running a benchmark. It throws COMMON_ILLEGAL_ARGUMENT when that list is null or empty,
     * before any request is sent. The host is looked up through Beans.hostService() here, not
     * through the injected hostService field.
     */
    @Override
    public void generateIoBenchOutput(long hostId, String runPath, String runUser) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        Host host = Beans.hostService().findHost(hostId);
        List<IoBenchStair> ioPerformance = host.getIoPerformance();
        ExceptionUtils.require(CollectionUtils.isNotEmpty(ioPerformance), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "host io performance");
        GenerateIoBenchOutputRequest request = GenerateIoBenchOutputRequest.builder()
                .runPath(runPath)
                .runUser(runUser)
                .ioBenchStairs(ioPerformance)
                .build();
        agentExecutor.generateObIoBenchOutput(request);
    }

    /**
     * Starts the process without explicit start arguments and without an additional library path,
     * by delegating to the five-argument overload with null.
     */
    @Override
    public void startObServerProcess(Long hostId, ObPath obPath, String runUser, ObServerStartupMode startupMode) {
        startObServerProcess(hostId, obPath, runUser, startupMode, null);
    }

    /**
     * This overload is not declared by the interface. It builds the request with withoutArguments
     * and passes additionalLibPath through unchanged, null included.
     */
    public void startObServerProcess(Long hostId, ObPath obPath, String runUser,
            ObServerStartupMode startupMode, String additionalLibPath) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        StartObServerProcessRequest request = StartObServerProcessRequest
                .withoutArguments(obPath, runUser, startupMode, additionalLibPath);
        agentExecutor.startObServerProcess(request);
    }

    @Override
    public void startObServerProcess(Long hostId, ObClusterEntity clusterEntity, ObPath obPath,
            String runUser, StartObServerProcessParam param, ObServerStartupMode startupMode) {
        StartObServerProcessArguments.IpAddressType ipAddressType;
        if (ObSdkUtils.versionAfter(clusterEntity.getObVersion(), "4.2.0.0")){
            ipAddressType = StartObServerProcessArguments.IpAddressType.LOCAL_IP;
        } else {
            ipAddressType = StartObServerProcessArguments.IpAddressType.DEVICE_NAME;
        }
        // Each root server ip becomes IPUtils.serverName(ip, svrPort), then a colon and the sql
        // port, and the entries are joined with semicolons. For example, two root servers whose
        // server names are A and B, with sqlPort 2881, give "A:2881;B:2881". An empty root server
        // list gives an empty string.
        String rsList = param.getRootServerIps().stream().map(ip -> String.format("%s:%d",
                IPUtils.serverName(ip, param.getSvrPort()), param.getSqlPort())).
                collect(Collectors.joining(";"));
        StartObServerProcessArguments arguments = StartObServerProcessArguments
                .builder()
                .serverIp(param.getServerIp())
                .ipAddressType(ipAddressType)
                .zoneName(param.getZoneName())
                .configUrl(param.getConfigUrl())
                .rsList(rsList)
                .obClusterId(clusterEntity.getObClusterId())
                .clusterName(clusterEntity.getName())
                .sqlPort(param.getSqlPort())
                .svrPort(param.getSvrPort())
                .optionString(param.getOptionString())
                .additionalLibPath(param.getAdditionalLibPath())
                .build();
        // The executor is created only after the arguments are built, so an error while building
        // them creates no executor.
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        StartObServerProcessRequest request = StartObServerProcessRequest
                .withArguments(obPath, runUser, arguments, startupMode);
        agentExecutor.startObServerProcess(request);
    }

    /**
     * Reads the observer for this host id from the metadb to get its ip and sql port, and throws
     * NotFoundException if there is none. The agent then tries to access the process with the
     * given user and the possibly null password. An inaccessible result is logged with its exit
     * code and output and is returned, not thrown.
     */
    @Override
    public boolean isObServerProcessAccessible(Long hostId, String username, @Nullable String password) {
        ObServerEntity entity = obServerRepository.findByHostId(hostId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_SERVER_HOST_ID_NOT_FOUND, hostId));
        Integer sqlPort = entity.getSqlPort();
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        AccessObServerProcessRequest request = new AccessObServerProcessRequest(entity.getIp(), sqlPort, username,
                password);
        AccessObServerProcessResult accessResult = agentExecutor.accessObServerProcess(request);
        if (!accessResult.getAccessible()) {
            log.info("server not accessible, hostId={}, exitCode={}, output={}", hostId,
                    accessResult.getExitCode(), accessResult.getOutput());
        }
        return accessResult.getAccessible();
    }

    /**
     * Cleans data files synchronously through the executor. cleanAllFiles sends the same request
     * shape as an async agent task instead.
     */
    @Override
    public void cleanDataFiles(Long hostId, String clusterName, ObPath obPath) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        CleanFilesRequest request = CleanFilesRequest.builder()
                .obClusterName(clusterName)
                .obPath(obPath)
                .build();
        agentExecutor.cleanObDataFiles(request);
    }

    /**
     * Uses the same request fields as cleanDataFiles, but the request gets a fresh task token and
     * goes to AgentAsyncTaskHelper instead of an executor.
     */
    @Override
    public void cleanAllFiles(Long hostId, String clusterName, ObPath obPath) {
        CleanFilesRequest request = CleanFilesRequest.builder()
                .obClusterName(clusterName)
                .obPath(obPath)
                .build();
        // generate token
        String taskToken = AgentAsyncTaskHelper.generateToken();
        request.setTaskToken(taskToken);
        log.info("[cleanAllFiles]: generate agent async task token:{}", taskToken);
        AgentAsyncTaskHelper.cleanAllObFiles(request, hostId);
    }

    /**
     * Only the install path is sent, with no cluster name or ObPath.
     */
    @Override
    public void cleanArbitrationFiles(Long hostId, String installPath) {
        CleanArbitrationFilesRequest request = CleanArbitrationFilesRequest.builder()
                .installPath(installPath)
                .build();
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        agentExecutor.cleanArbitrationFiles(request);
    }

    /**
     * Looks up process info by sql port alone, using an ObproxyProcessInfoRequest. The result is
     * logged and returned as received, and any failure propagates. tryGetObProcessInfo is the form
     * that does not throw.
     */
    @Override
    public ObProcessInfoResult getObProcessInfo(Long hostId, int sqlPort) {
        log.info("get ob process info host: {}, sqlPort: {}", hostId, sqlPort);
        ObproxyProcessInfoRequest request = ObproxyProcessInfoRequest.builder()
                .sqlPort(sqlPort)
                .build();
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        ObProcessInfoResult ret = agentExecutor.getObProcessInfo(request);
        log.info("get ob process info host: {}, sqlPort: {} got {}", hostId, sqlPort, ret);
        return ret;
    }

    /**
     * Catches any Throwable from getObProcessInfo, Errors included, and returns an empty Optional,
     * logging only the message. A null result also ends up empty, because Optional.of throws on
     * null and that exception is caught here.
     */
    @Override
    public Optional<ObProcessInfoResult> tryGetObProcessInfo(Long hostId, int sqlPort) {
        try {
            return Optional.of(getObProcessInfo(hostId, sqlPort));
        } catch (Throwable th) {
            log.warn("Failed to get ob process info, errMsg:{}", th.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Sends the observer address and port, the root sys password and the tenant name as an agent
     * async task with a fresh token. Unlike doIoBench and cleanAllFiles, the token is not logged
     * here.
     */
    @Override
    public void importTimeZoneInfo(Long hostId, ObPath obPath, ObServerAddr obServerAddr, String rootSysPassword,
            String tenantName) {
        ImportTimeZoneInfoRequest request = ImportTimeZoneInfoRequest.builder()
                .obPath(obPath)
                .address(obServerAddr.getAddress())
                .port(obServerAddr.getPort())
                .rootSysPassword(rootSysPassword)
                .tenantName(tenantName)
                .build();
        // set task token
        String taskToken = AgentAsyncTaskHelper.generateToken();
        request.setTaskToken(taskToken);
        AgentAsyncTaskHelper.importTimeZoneInfo(request, hostId);
    }

    /**
     * Follows the same flow and request fields as importTimeZoneInfo, through the SRS import
     * helper.
     */
    @Override
    public void importSrsInfo(Long hostId, ObPath obPath, ObServerAddr obServerAddr, String rootSysPassword,
            String tenantName) {
        ImportSrsInfoRequest request = ImportSrsInfoRequest.builder()
                .obPath(obPath)
                .address(obServerAddr.getAddress())
                .port(obServerAddr.getPort())
                .rootSysPassword(rootSysPassword)
                .tenantName(tenantName)
                .build();
        // set task token
        String taskToken = AgentAsyncTaskHelper.generateToken();
        request.setTaskToken(taskToken);
        AgentAsyncTaskHelper.importSrsInfo(request, hostId);
    }

    /**
     * Starts the obshell process, sending the port, install and run paths, ip and root password in
     * one request.
     */
    @Override
    public void startObShellServerProcess(Long hostId, String installPath, String runPath, Integer port, String ip,
            String password) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        OperationObShellProcessRequest operationStartObShellProcessRequest =
                new com.veldevel.ocp.executor.model.compute.request.
                        OperationObShellProcessRequest().builder()
                        .port(port)
                        .installPath(installPath)
                        .runPath(runPath)
                        .ip(ip)
                        .rootPassword(password).build();
        agentExecutor.startObShellProcess(operationStartObShellProcessRequest);
    }

    /**
     * The stop request sets only installPath, and its other fields are left unset by the builder.
     */
    @Override
    public void stopShellServerProcess(Long hostId, String installPath) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        OperationObShellProcessRequest operationStopObShellProcessRequest =
                new com.veldevel.ocp.executor.model.compute.request.
                        OperationObShellProcessRequest().builder()
                        .installPath(installPath).build();
        agentExecutor.stopObShellProcess(operationStopObShellProcessRequest);
    }

}
