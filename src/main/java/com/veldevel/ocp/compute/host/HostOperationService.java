/*
 * Carries out host-level actions by building a request object and sending it to the agent of the
 * host, with a fresh executor from RemoteExecutorFactory on each call. Most methods return the
 * agent's answer unchanged. The two disk checks and checkIoBenchOutput instead turn an answer into
 * a pass or a COMPUTE_HOST_* error through ExceptionUtils.require. The class keeps no state
 * between calls. downloadAndInstallRpm is the one place where two agent calls must run in order on
 * the same executor.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;
import com.veldevel.ocp.executor.model.file.request.CheckDirectoryPermissionRequest;
import com.veldevel.ocp.executor.model.file.request.GetRealPathRequest;
import com.veldevel.ocp.executor.model.file.request.RemoveFilesRequest;
import com.veldevel.ocp.executor.model.ob.IoBenchOutput;
import com.veldevel.ocp.executor.model.ob.IoBenchStair;
import com.veldevel.ocp.executor.model.pkg.DownloadPackageRequest;
import com.veldevel.ocp.executor.model.pkg.InstallPackageRequest;
import com.veldevel.ocp.executor.model.pkg.PackageInfo;
import com.veldevel.ocp.executor.model.pkg.QueryPackageInfoRequest;
import com.veldevel.ocp.executor.model.pkg.UninstallPackageRequest;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.executor.model.system.request.GetDiskUsageRequest;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Host operations made of one or a few agent calls.
 */
@Slf4j
@Service
public class HostOperationService {

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * A new executor is requested on every call; nothing is kept here.
     */
    private AgentExecutor agent(Long hostId) {
        return remoteExecutorFactory.createAgentExecutor(hostId);
    }

    public List<PackageInfo> getPackageInfo(Long hostId, String packageName) {
        // The agent's list of packages matching packageName is returned as is.
        return agent(hostId).queryPackageInfo(QueryPackageInfoRequest.builder().packageName(packageName).build());
    }

    public void uninstallRpm(Long hostId, String fullPackageName, String installPath) {
        log.info("uninstall {} from {} on host {}", fullPackageName, installPath, hostId);
        agent(hostId).uninstallPackage(UninstallPackageRequest.builder()
                .fullPackageName(fullPackageName).installPath(installPath).build());
    }

    /**
     * The agent fetches the package into its rpm folder, then installs it under installPath;
     * force replaces an installed package of the same name.
     */
    public void downloadAndInstallRpm(Long hostId, SoftwarePackageMeta meta, String installPath, boolean force) {
        // One executor serves both steps, so the download and the install reach the same host.
        AgentExecutor agent = agent(hostId);
        // The value the agent returns for the download is passed unchanged as rpmFile to the
        // install request, so the install must come after this call.
        String rpmFile = agent.downloadPackage(DownloadPackageRequest.builder()
                .name(meta.getName())
                .version(String.valueOf(meta.getVersion()))
                .buildNumber(String.valueOf(meta.getBuildNumber()))
                .operatingSystem(meta.getOperatingSystem())
                .architecture(meta.getArchitecture())
                .build());
        log.info("install {} to {} on host {}", rpmFile, installPath, hostId);
        agent.installPackage(InstallPackageRequest.builder().rpmFile(rpmFile).installPath(installPath).force(force).build());
    }

    /** true when a process of that name runs on the host, listening on port when port is given */
    public boolean processExists(Long hostId, String processName, Integer port) {
        // A null process list is treated as empty, which gives false. With port null, any process
        // of that name counts; otherwise a process needs a non-null port list that contains port.
        // For example, with processes on ports [2881] and [], port 2882 gives false and port null
        // gives true.
        return CollectionUtils.emptyIfNull(agent(hostId).getProcessInfoByName(
                GetProcessInfoRequest.builder().processName(processName).build()).getProcessInfoList())
                .stream()
                .anyMatch(p -> port == null || (p.getPorts() != null && p.getPorts().contains(port)));
    }

    public void checkDiskAvailableSize(Long hostId, String path, DataSize required) {
        DiskUsage usage = getDiskUsage(hostId, path);
        // Both sides are in bytes. The error gets path, the available bytes and the required
        // bytes, in that order.
        ExceptionUtils.require(usage.getAvailableSizeBytes() >= required.toBytes(),
                ErrorCodes.COMPUTE_HOST_DISK_SPACE_NOT_ENOUGH, path, usage.getAvailableSizeBytes(), required.toBytes());
    }

    /** The free space of the disk holding path must be at least percentage of the disk's size. */
    public void checkDiskAvailablePercentage(Long hostId, String path, int percentage) {
        DiskUsage usage = getDiskUsage(hostId, path);
        // The required bytes are the given percentage of the total size, rounded up. For example,
        // 50% of 1000 bytes needs 500, and 50% of 1001 bytes gives ceil(500.5) = 501. Dividing by
        // 100.0 keeps percentages below 100 from becoming zero, as integer division would make
        // them.
        long required = (long) Math.ceil(usage.getTotalSizeBytes() * (percentage / 100.0));
        ExceptionUtils.require(usage.getAvailableSizeBytes() >= required,
                ErrorCodes.COMPUTE_HOST_DISK_SPACE_NOT_ENOUGH, path, usage.getAvailableSizeBytes(), required);
    }

    private DiskUsage getDiskUsage(Long hostId, String path) {
        // Shared by both disk checks. The usage is logged so that a failed check can be matched
        // with the numbers the agent reported.
        DiskUsage usage = agent(hostId).getDiskUsage(GetDiskUsageRequest.builder().path(path).build());
        log.info("disk usage of {} on host {}: {}", path, hostId, usage);
        return usage;
    }

    /** A usable benchmark has read and write stairs, all with positive iops and latency. */
    public void checkIoBenchOutput(IoBenchOutput output) {
        // A null output falls into the same empty case as an output with no stairs, and so fails
        // the check.
        List<IoBenchStair> stairs = output == null ? null : output.getStairs();
        // All four must hold: a non-empty list, every stair with positive iops and latencyUs, at
        // least one stair of mode "READ", and at least one of mode "WRITE". For example, READ and
        // WRITE stairs where one latency is 0 are invalid.
        boolean valid = CollectionUtils.isNotEmpty(stairs)
                && stairs.stream().allMatch(s -> s.getIops() != null && s.getIops() > 0
                        && s.getLatencyUs() != null && s.getLatencyUs() > 0)
                && stairs.stream().anyMatch(s -> Objects.equals("READ", s.getMode()))
                && stairs.stream().anyMatch(s -> Objects.equals("WRITE", s.getMode()));
        // The output's string form is the error argument; String.valueOf turns a null output into
        // "null".
        ExceptionUtils.require(valid, ErrorCodes.COMPUTE_HOST_IO_BENCH_OUTPUT_INVALID, String.valueOf(output));
    }

    public String getRealPath(Long hostId, String path) {
        return agent(hostId).getRealPath(GetRealPathRequest.builder().path(path).build());
    }

    /** Relative paths are taken from the agent's home directory. */
    public void removeFiles(Long hostId, List<String> files) {
        agent(hostId).removeFiles(RemoveFilesRequest.builder().files(files).build());
    }

    public HostDirectoryPermissionCheckResult checkDirectoryPermission(Long hostId, String directory, String user,
            HostDirectoryPermission permission) {
        // The agent's check result is returned for the caller to inspect; this method does not
        // throw on a denied permission.
        return agent(hostId).checkDirectoryPermission(CheckDirectoryPermissionRequest.builder()
                .directory(directory).user(user).permission(permission).build());
    }
}
