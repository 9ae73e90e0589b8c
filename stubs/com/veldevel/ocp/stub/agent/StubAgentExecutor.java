// Stand-in for the host agent of one managed host (no agent runs here). Each request is answered
// from and applied to the host's folder (see StubHost): directories are made, checked and removed
// for real, disk figures are the host's files on a disk of 1 TiB, start and stop requests change
// the process table that process and port checks read, packages and rpm files are files, config
// pushes are written to a file. CPU use is 5 % for each process in the host's table; memory figures
// are those of this machine.
package com.veldevel.ocp.stub.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.agent.AgentModuleRequest;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.executor.model.agent.UpdateAgentConfigRequest;
import com.veldevel.ocp.executor.model.arbitration.CleanArbitrationFilesRequest;
import com.veldevel.ocp.executor.model.backup.TestBackupStorageResult;
import com.veldevel.ocp.executor.model.backup.request.TestBackupStorageRequest;
import com.veldevel.ocp.executor.model.compute.CheckPortConnectItem;
import com.veldevel.ocp.executor.model.compute.CheckPortConnectResult;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.executor.model.compute.request.CheckPortConnectRequest;
import com.veldevel.ocp.executor.model.compute.request.OperationObShellProcessRequest;
import com.veldevel.ocp.executor.model.file.CheckDirEmptyResult;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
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
import com.veldevel.ocp.executor.model.ob.IoBenchStair;
import com.veldevel.ocp.executor.model.ob.ObInstallPreCheckResult;
import com.veldevel.ocp.executor.model.ob.ObInstallPreCheckResultItem;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObProcessInfoResult;
import com.veldevel.ocp.executor.model.ob.ObUpgradeDepFileResult;
import com.veldevel.ocp.executor.model.ob.StartObServerProcessArguments;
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
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.executor.model.system.UserInfo;
import com.veldevel.ocp.executor.model.system.request.CheckUserExistsRequest;
import com.veldevel.ocp.executor.model.system.request.GetDiskUsageRequest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

class StubAgentExecutor implements AgentExecutor {

    private static final long DISK_BYTES = 1L << 40;
    private static final String OBSERVER = "observer";
    private static final String OBSHELL = "obshell";
    /** written by a package install under its install path; read as the binary's version */
    private static final String PACKAGE_INFO = "/etc/package_info.json";
    /** the start arguments an observer saved at its first start, under its run path */
    private static final String SERVER_CONFIG = "/etc/observer.conf.json";
    private static final String IO_RESOURCE = "/etc/io_resource.conf";
    private static final String UPGRADE_DEP = "/etc/upgrade_dep.yml";
    private static final String OBSHELL_META = "/.obshell";
    private static final int IO_BENCH_BLOCK = 64 * 1024;
    private static final int IO_BENCH_BLOCKS = 16;

    private final StubHost host;
    private final Path baseDir;

    StubAgentExecutor(StubHost host, Path baseDir) {
        this.host = host;
        this.baseDir = baseDir;
    }

    private <T> T call(Supplier<T> body) {
        synchronized (host.lock) {
            if (!ping()) {
                throw fail("agent not running");
            }
            return body.get();
        }
    }

    private void run(Runnable body) {
        call(() -> {
            body.run();
            return null;
        });
    }

    private IllegalStateException fail(String format, Object... args) {
        return new IllegalStateException("agent of " + host.ip + ": " + String.format(format, args));
    }

    private void requireUser(String user) {
        if (user == null || !host.userExists(user)) {
            throw fail("user %s does not exist", user);
        }
    }

    private List<ProcessInfo> processes(Predicate<ProcessInfo> filter) {
        return host.processes().stream().filter(filter).collect(Collectors.toList());
    }

    private static Predicate<ProcessInfo> named(String name) {
        return p -> name.equals(p.getName());
    }

    private static Predicate<ProcessInfo> listening(Integer port) {
        return p -> p.getPorts() != null && p.getPorts().contains(port);
    }

    private void requireNoObserverIn(String path) {
        if (path != null && !processes(named(OBSERVER).and(p -> path.equals(p.getCwd())
                || StringUtils.startsWith(p.getExe(), path + "/"))).isEmpty()) {
            throw fail("an observer still runs in %s", path);
        }
    }

    private String json(Object value) {
        try {
            return StubHost.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private <T> T readJson(String hostPath, Class<T> type) {
        String content = host.readFile(hostPath);
        try {
            return content.isEmpty() ? null : StubHost.MAPPER.readValue(content, type);
        } catch (JsonProcessingException e) {
            throw fail("bad file %s: %s", hostPath, e.getOriginalMessage());
        }
    }

    // ---- agent itself

    @Override
    public boolean ping() {
        synchronized (host.lock) {
            return host.processes().stream().anyMatch(named(StubHost.AGENT_PROCESS));
        }
    }

    @Override
    public void updateAgentConfig(UpdateAgentConfigRequest request) {
        run(() -> {
            Map<String, String> config = request.isReplaceAll() ? new TreeMap<>()
                    : host.readMap("agent-config.properties");
            for (ConfigItem item : request.getConfigItems()) {
                config.put(item.getKey(), item.getValue());
            }
            host.writeMap("agent-config.properties", config);
        });
    }

    @Override
    public void activeModules(AgentModuleRequest request) {
        setModules(request, "active");
    }

    @Override
    public void inactiveModules(AgentModuleRequest request) {
        setModules(request, "inactive");
    }

    private void setModules(AgentModuleRequest request, String status) {
        run(() -> {
            Map<String, String> modules = host.readMap("modules.properties");
            request.getModules().forEach(m -> modules.put(m, status));
            host.writeMap("modules.properties", modules);
        });
    }

    // ---- host and system

    @Override
    public HostInfoResult getRemoteHostInfo() {
        return call(() -> {
            com.sun.management.OperatingSystemMXBean os =
                    (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            long available = memInfoBytes("MemAvailable").orElse(os.getFreeMemorySize());
            // CPU flags and the container check read /proc and the root of the machine running
            // this code, so every stub host reports the same values, while the agent on a real
            // host reports that host's own.
            String flags = readLocal("/proc/cpuinfo").stream()
                    .filter(l -> l.startsWith("flags") || l.startsWith("Features")).findFirst()
                    .map(l -> l.substring(l.indexOf(':') + 1).trim()).orElse("");
            boolean container = Files.exists(Paths.get("/.dockerenv")) || readLocal("/proc/1/cgroup").stream()
                    .anyMatch(l -> l.contains("docker") || l.contains("kubepods") || l.contains("containerd"));
            return HostInfoResult.builder()
                    .cpuFlags(flags.isEmpty() ? Collections.emptyList() : Arrays.asList(flags.split("\\s+")))
                    .hostKind(container ? "container" : "host")
                    .cpuPercent(Math.min(100.0, 5.0 * host.processes().size()))
                    .totalMemory(os.getTotalMemorySize())
                    .availableMemory(available)
                    .build();
        });
    }

    private static List<String> readLocal(String file) {
        try {
            return Files.readAllLines(Paths.get(file));
        } catch (IOException | RuntimeException e) {
            return Collections.emptyList();
        }
    }

    private static Optional<Long> memInfoBytes(String key) {
        return readLocal("/proc/meminfo").stream().filter(l -> l.startsWith(key + ":")).findFirst()
                .map(l -> Long.parseLong(l.replaceAll("[^0-9]", "")) * 1024);
    }

    /** The host has one disk of DISK_BYTES; its files are what is in use (not this machine's disk). */
    @Override
    public DiskUsage getDiskUsage(GetDiskUsageRequest request) {
        return call(() -> {
            try (Stream<Path> files = Files.walk(host.fs("/"))) {
                // The requested path is only echoed back, so any path gets the same figures,
                // summed over all files of the host's folder; disk usage on a real host is that of
                // the file system holding the path.
                long used = files.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
                return DiskUsage.builder().path(request.getPath()).totalSizeBytes(DISK_BYTES).usedSizeBytes(used)
                        .availableSizeBytes(DISK_BYTES - used).build();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @Override
    public UserInfo userExists(CheckUserExistsRequest request) {
        return call(() -> new UserInfo(request.getUsername(), host.userExists(request.getUsername())));
    }

    /** A port is connectable when a process in the process table of the host with that ip listens on it. */
    @Override
    public CheckPortConnectResult checkNetworkConnect(CheckPortConnectRequest request) {
        return call(() -> {
            List<CheckPortConnectItem> success = new ArrayList<>();
            List<CheckPortConnectItem> failed = new ArrayList<>();
            for (CheckPortConnectItem item : request.getItems()) {
                Set<Integer> open = StubHost.processesOf(baseDir, item.getIp()).stream()
                        .filter(p -> p.getPorts() != null).flatMap(p -> p.getPorts().stream())
                        .collect(Collectors.toSet());
                Map<Boolean, List<Integer>> parts = item.getPortList().stream()
                        .collect(Collectors.partitioningBy(open::contains));
                if (!parts.get(true).isEmpty()) {
                    success.add(new CheckPortConnectItem(item.getIp(), parts.get(true)));
                }
                if (!parts.get(false).isEmpty()) {
                    failed.add(new CheckPortConnectItem(item.getIp(), parts.get(false)));
                }
            }
            return CheckPortConnectResult.builder().successList(success).failedList(failed).build();
        });
    }

    @Override
    public GetProcessInfoResult getProcessInfoByName(GetProcessInfoRequest request) {
        return call(() -> new GetProcessInfoResult(processes(named(request.getProcessName()))));
    }

    // ---- files

    @Override
    public CheckDirEmptyResult checkDirEmpty(CheckDirEmptyRequest request) {
        return call(() -> {
            Path dir = host.fs(request.getDirPath());
            if (!Files.exists(dir)) {
                return new CheckDirEmptyResult(false, true);
            }
            try (var children = Files.list(dir)) {
                return new CheckDirEmptyResult(true, children.findAny().isEmpty());
            } catch (IOException e) {
                // a regular file is not an empty directory
                return new CheckDirEmptyResult(true, false);
            }
        });
    }

    /** Directories made for a user are that user's only; others are readable by all, writable by root. */
    @Override
    public HostDirectoryPermissionCheckResult checkDirectoryPermission(CheckDirectoryPermissionRequest request) {
        return call(() -> {
            if (!Files.isDirectory(host.fs(request.getDirectory()))) {
                return HostDirectoryPermissionCheckResult.DIRECTORY_NOT_EXISTS;
            }
            if (!host.userExists(request.getUser())) {
                return HostDirectoryPermissionCheckResult.USER_NOT_EXISTS;
            }
            String owner = host.ownerOf(request.getDirectory());
            boolean allowed = "root".equals(request.getUser()) || request.getUser().equals(owner)
                    || (owner == null && request.getPermission() == HostDirectoryPermission.ACCESS_READ);
            return allowed ? HostDirectoryPermissionCheckResult.HAS_PERMISSION
                    : HostDirectoryPermissionCheckResult.NO_PERMISSION;
        });
    }

    @Override
    public String getRealPath(GetRealPathRequest request) {
        return call(() -> host.realPath(request.getPath()));
    }

    @Override
    public void removeFiles(RemoveFilesRequest request) {
        run(() -> request.getFiles().forEach(host::delete));
    }

    @Override
    public ReadRpmNameResult readRpmName(ReadRpmNameRequest request) {
        return call(() -> new ReadRpmNameResult(host.readFile(request.getInstallPath() + PACKAGE_INFO)));
    }

    // ---- packages

    @Override
    public List<PackageInfo> queryPackageInfo(QueryPackageInfoRequest request) {
        return call(() -> host.readList("packages.json", PackageInfo.class).stream()
                .filter(p -> p.getName().equals(request.getPackageName())).collect(Collectors.toList()));
    }

    /** The package file holds the package's description. */
    @Override
    public String downloadPackage(DownloadPackageRequest request) {
        return call(() -> {
            String file = StubHost.AGENT_HOME + "/rpms/" + request.fileName();
            host.writeFile(file, json(request), "root");
            return file;
        });
    }

    @Override
    public void installPackage(InstallPackageRequest request) {
        run(() -> {
            DownloadPackageRequest rpm = readJson(request.getRpmFile(), DownloadPackageRequest.class);
            if (rpm == null) {
                throw fail("rpm file %s not found", request.getRpmFile());
            }
            String installPath = request.getInstallPath();
            String release = rpm.getBuildNumber() + "." + rpm.getOperatingSystem();
            PackageInfo pkg = PackageInfo.builder().name(rpm.getName()).version(rpm.getVersion()).release(release)
                    .buildNumber(rpm.getBuildNumber()).architecture(rpm.getArchitecture())
                    .fullPackageName(String.format("%s-%s-%s.%s", rpm.getName(), rpm.getVersion(), release,
                            rpm.getArchitecture()))
                    .installPath(installPath).build();
            List<PackageInfo> packages = host.readList("packages.json", PackageInfo.class);
            Predicate<PackageInfo> same = p -> p.getName().equals(pkg.getName())
                    && Objects.equals(p.getInstallPath(), installPath);
            if (!request.isForce() && packages.stream().anyMatch(same)) {
                throw fail("package %s is already installed in %s", pkg.getName(), installPath);
            }
            packages.removeIf(same);
            packages.add(pkg);
            host.writeJson("packages.json", packages);
            ObjectNode info = StubHost.MAPPER.createObjectNode()
                    .put("software_package", Paths.get(request.getRpmFile()).getFileName().toString())
                    .put("full_package_name", pkg.getFullPackageName())
                    .put("name", pkg.getName()).put("version", pkg.getVersion())
                    .put("build_number", pkg.getBuildNumber()).put("architecture", pkg.getArchitecture());
            // Only the bin directory and the package info file are made, and bin stays empty,
            // whereas an rpm install unpacks the package's files.
            host.mkdirs(installPath + "/bin", "root");
            host.writeFile(installPath + PACKAGE_INFO, json(info), "root");
        });
    }

    @Override
    public void uninstallPackage(UninstallPackageRequest request) {
        run(() -> {
            List<PackageInfo> packages = host.readList("packages.json", PackageInfo.class);
            Predicate<PackageInfo> match = p -> p.getFullPackageName().equals(request.getFullPackageName())
                    && (request.getInstallPath() == null || request.getInstallPath().equals(p.getInstallPath()));
            List<PackageInfo> removed = packages.stream().filter(match).collect(Collectors.toList());
            if (removed.isEmpty()) {
                throw fail("package %s is not installed", request.getFullPackageName());
            }
            packages.removeIf(match);
            host.writeJson("packages.json", packages);
            for (PackageInfo pkg : removed) {
                JsonNode info = readJson(pkg.getInstallPath() + PACKAGE_INFO, JsonNode.class);
                if (info != null && pkg.getFullPackageName().equals(info.path("full_package_name").asText())) {
                    host.delete(pkg.getInstallPath() + PACKAGE_INFO);
                    host.delete(pkg.getInstallPath() + "/bin");
                }
            }
        });
    }

    // ---- observer install and files

    @Override
    public ObInstallPreCheckResult obInstallPreCheck(ObClusterInstallRequest request) {
        return call(() -> {
            ObPath path = request.getObPath();
            List<ObInstallPreCheckResultItem> items = new ArrayList<>();
            items.add(new ObInstallPreCheckResultItem(path.getInstallPath(), "no observer runs from the install path",
                    processes(named(OBSERVER).and(p -> StringUtils.startsWith(p.getExe(), path.getInstallPath() + "/")))
                            .isEmpty()));
            JsonNode config = readJson(path.getRunPath() + SERVER_CONFIG, JsonNode.class);
            items.add(new ObInstallPreCheckResultItem(path.getRunPath(), "the run path holds no other cluster's server",
                    config == null || request.getObClusterName().equals(config.path("clusterName").asText())));
            for (String dir : new String[] {path.getDataPath(), path.getLogPath()}) {
                if (dir != null) {
                    items.add(new ObInstallPreCheckResultItem(dir, "the directory is empty",
                            checkDirEmpty(new CheckDirEmptyRequest(dir)).isEmpty()));
                }
            }
            return new ObInstallPreCheckResult(items);
        });
    }

    /** Install, run (etc, log, run) and data (sstable, slog, clog) directories of the run user; a log path gets the clog. */
    @Override
    public void obInstallPrepareDirectories(ObClusterInstallRequest request) {
        run(() -> {
            ObPath path = request.getObPath();
            String user = request.getRunUser();
            requireUser(user);
            host.mkdirs(path.getInstallPath(), user);
            for (String sub : new String[] {"/etc", "/log", "/run"}) {
                host.mkdirs(path.getRunPath() + sub, user);
            }
            host.setOwner(path.getRunPath(), user);
            host.mkdirs(path.getDataPath() + "/sstable", user);
            host.mkdirs(path.getDataPath() + "/slog", user);
            host.setOwner(path.getDataPath(), user);
            if (path.getLogPath() != null && !path.getLogPath().equals(path.getDataPath())) {
                host.mkdirs(path.getLogPath() + "/clog", user);
                host.symlink(path.getDataPath() + "/clog", path.getLogPath() + "/clog");
            } else {
                host.mkdirs(path.getDataPath() + "/clog", user);
            }
        });
    }

    @Override
    public void obInstallCleanDirectories(ObClusterInstallRequest request) {
        run(() -> {
            ObPath path = request.getObPath();
            requireNoObserverIn(path.getRunPath());
            deleteAll(path.getRunPath(), path.getDataPath(), path.getLogPath());
        });
    }

    private void deleteAll(String... paths) {
        Arrays.stream(paths).filter(Objects::nonNull).forEach(host::delete);
    }

    private String cgroupDir(ObPath path) {
        return "/sys/fs/cgroup/cpu/observer" + path.getRunPath();
    }

    @Override
    public void obInstallPrepareCGroupEnv(HandleCGroupEnvRequest request) {
        run(() -> {
            requireUser(request.getRunUser());
            String dir = cgroupDir(request.getObPath());
            host.mkdirs(dir, request.getRunUser());
            host.symlink(request.getObPath().getRunPath() + "/cgroup", dir);
        });
    }

    @Override
    public void obInstallCleanCGroupEnv(HandleCGroupEnvRequest request) {
        run(() -> deleteAll(request.getObPath().getRunPath() + "/cgroup", cgroupDir(request.getObPath())));
    }

    /** Puts the running observers into the systemd slice: its process list is written. */
    @Override
    public void setObSystemdCgroup() {
        // Only the pids are written to this file and no process moves, whereas writing
        // cgroup.procs in a mounted cgroup file system moves the process into that group.
        run(() -> host.writeFile("/sys/fs/cgroup/systemd/observer.slice/cgroup.procs",
                processes(named(OBSERVER)).stream().map(p -> p.getPid() + "\n").collect(Collectors.joining()), "root"));
    }

    @Override
    public void arbitrationPrepareDirectories(MakeArbitrationDirRequest request) {
        run(() -> {
            String user = request.getRunUser();
            requireUser(user);
            String runPath = request.getRunPath();
            for (String sub : new String[] {"/etc", "/log", "/run", "/store"}) {
                host.mkdirs(runPath + sub, user);
            }
            host.setOwner(runPath, user);
            if (StringUtils.isNotEmpty(request.getClogSymbolicLinkPath())) {
                host.mkdirs(request.getClogSymbolicLinkPath(), user);
                host.symlink(runPath + "/store/clog", request.getClogSymbolicLinkPath());
            } else {
                host.mkdirs(runPath + "/store/clog", user);
            }
        });
    }

    @Override
    public void cleanArbitrationFiles(CleanArbitrationFilesRequest request) {
        run(() -> {
            String installPath = request.getInstallPath();
            requireNoObserverIn(installPath);
            String clog = host.realPath(installPath + "/store/clog");
            if (!clog.isEmpty() && !clog.startsWith(installPath + "/")) {
                host.delete(clog);
            }
            deleteAll(installPath + "/etc", installPath + "/log", installPath + "/run", installPath + "/store");
        });
    }

    /** Empties the data directories, keeping them and the server's config. */
    @Override
    public void cleanObDataFiles(CleanFilesRequest request) {
        run(() -> {
            ObPath path = request.getObPath();
            requireNoObserverIn(path.getRunPath());
            for (String sub : new String[] {"/sstable", "/slog", "/clog"}) {
                String real = host.realPath(path.getDataPath() + sub);
                if (!real.isEmpty()) {
                    host.clearDirectory(real);
                }
            }
        });
    }

    /** Removes the run, data and log directories; the installed package stays. */
    @Override
    public void cleanAllObFiles(CleanFilesRequest request) {
        run(() -> {
            ObPath path = request.getObPath();
            requireNoObserverIn(path.getRunPath());
            String clog = path.getDataPath() == null ? "" : host.realPath(path.getDataPath() + "/clog");
            deleteAll(path.getRunPath(), path.getDataPath(), path.getLogPath(), clog.isEmpty() ? null : clog);
        });
    }

    @Override
    public void uploadObSSLCertificate(UploadObSSLCertificateRequest request) {
        run(() -> {
            String runPath = request.getObPath().getRunPath();
            if (!host.exists(runPath)) {
                throw fail("run path %s does not exist", runPath);
            }
            requireUser(request.getRunUser());
            String wallet = runPath + "/wallet";
            host.writeFile(wallet + "/ca.pem", request.getCertificateFiles().getCaCertificate(), request.getRunUser());
            host.writeFile(wallet + "/server.pem", request.getCertificateFiles().getServerCertificate(),
                    request.getRunUser());
            host.writeFile(wallet + "/server.key", request.getCertificateFiles().getServerPrivateKey(),
                    request.getRunUser());
        });
    }

    @Override
    public void removeObSSLCertificate(RemoveObSSLCertificateRequest request) {
        run(() -> host.delete(request.getObPath().getRunPath() + "/wallet"));
    }

    @Override
    public GetObVersionInfoResult getObVersionFromCmdline(GetObVersionRequest request) {
        return call(() -> {
            JsonNode info = readJson(request.getInstallPath() + PACKAGE_INFO, JsonNode.class);
            if (info == null) {
                return new GetObVersionInfoResult();
            }
            String version = info.path("version").asText(null);
            String build = info.path("build_number").asText(null);
            return new GetObVersionInfoResult(build == null ? version : version + "-" + build, build,
                    info.path("name").asText(null));
        });
    }

    @Override
    public ObUpgradeDepFileResult getObUpgradeDepFile(GetObUpgradeDepFileRequest request) {
        return call(() -> new ObUpgradeDepFileResult(host.readFile(request.getInstallPath() + UPGRADE_DEP)));
    }

    // ---- io benchmark

    /** Measures synced writes and reads of 64 KiB blocks in the data path (run path when missing). */
    @Override
    public void obIoBench(IoBenchRequest request) {
        run(() -> {
            ObPath path = request.getObPath();
            requireUser(request.getRunUser());
            String dir = path.getDataPath() != null && host.exists(path.getDataPath()) ? path.getDataPath()
                    : path.getRunPath();
            Path file = host.fs(dir + "/io_bench.tmp");
            ByteBuffer block = ByteBuffer.allocate(IO_BENCH_BLOCK);
            long writeNanos;
            long readNanos;
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.READ, StandardOpenOption.TRUNCATE_EXISTING)) {
                long start = System.nanoTime();
                for (int i = 0; i < IO_BENCH_BLOCKS; i++) {
                    block.clear();
                    channel.write(block, (long) i * IO_BENCH_BLOCK);
                    channel.force(false);
                }
                writeNanos = System.nanoTime() - start;
                start = System.nanoTime();
                for (int i = 0; i < IO_BENCH_BLOCKS; i++) {
                    block.clear();
                    channel.read(block, (long) i * IO_BENCH_BLOCK);
                }
                readNanos = System.nanoTime() - start;
                Files.delete(file);
            } catch (IOException e) {
                throw fail("io bench in %s failed: %s", dir, e.getMessage());
            }
            writeIoResource(path.getRunPath(), List.of(stair("WRITE", writeNanos), stair("READ", readNanos)),
                    request.getRunUser());
        });
    }

    private static IoBenchStair stair(String mode, long nanos) {
        long latencyUs = Math.max(1, nanos / 1000 / IO_BENCH_BLOCKS);
        return new IoBenchStair(mode, (long) IO_BENCH_BLOCK, latencyUs, 1_000_000 / latencyUs);
    }

    private void writeIoResource(String runPath, List<IoBenchStair> stairs, String owner) {
        host.writeFile(runPath + IO_RESOURCE, stairs.stream()
                .map(s -> String.format("%s %d %d %d%n", s.getMode(), s.getSizeBytes(), s.getLatencyUs(), s.getIops()))
                .collect(Collectors.joining()), owner);
    }

    @Override
    public IoBenchOutput getObIoBenchOutput(GetIoBenchOutputRequest request) {
        return call(() -> new IoBenchOutput(Arrays.stream(host.readFile(request.getRunPath() + IO_RESOURCE).split("\n"))
                .map(String::trim).filter(l -> !l.isEmpty()).map(l -> l.split("\\s+"))
                .map(f -> new IoBenchStair(f[0], Long.valueOf(f[1]), Long.valueOf(f[2]), Long.valueOf(f[3])))
                .collect(Collectors.toList())));
    }

    @Override
    public void generateObIoBenchOutput(GenerateIoBenchOutputRequest request) {
        run(() -> {
            requireUser(request.getRunUser());
            writeIoResource(request.getRunPath(), request.getIoBenchStairs(), request.getRunUser());
        });
    }

    // ---- observer process

    @Override
    public void startObServerProcess(StartObServerProcessRequest request) {
        run(() -> {
            ObPath path = request.getObPath();
            requireStartable(request.getRunUser(), path.getInstallPath(), path.getRunPath());
            StartObServerProcessArguments args = request.getArguments();
            if (args != null) {
                host.writeFile(path.getRunPath() + SERVER_CONFIG, json(args), request.getRunUser());
            } else {
                args = readJson(path.getRunPath() + SERVER_CONFIG, StartObServerProcessArguments.class);
                if (args == null) {
                    throw fail("no saved config in %s, the first start needs arguments", path.getRunPath());
                }
            }
            if (!processes(named(OBSERVER).and(p -> path.getRunPath().equals(p.getCwd()))).isEmpty()) {
                return;
            }
            String exe = path.getInstallPath() + "/bin/observer";
            StringBuilder command = new StringBuilder(exe);
            command.append(String.format(" -r %s -p %d -P %d -z %s -n %s -c %d", args.getRsList(), args.getSqlPort(),
                    args.getSvrPort(), args.getZoneName(), args.getClusterName(), args.getObClusterId()));
            if (path.getDataPath() != null) {
                command.append(" -d ").append(path.getDataPath());
            }
            if (args.getIpAddressType() == StartObServerProcessArguments.IpAddressType.LOCAL_IP) {
                command.append(" -I ").append(args.getServerIp());
            }
            if (StringUtils.isNotEmpty(args.getOptionString())) {
                command.append(" -o ").append(args.getOptionString());
            }
            host.addProcess(OBSERVER, request.getRunUser(), path.getRunPath(), exe,
                    List.of(args.getSvrPort(), args.getSqlPort()), command.toString());
        });
    }

    @Override
    public void startArbitrationProcess(StartArbitrationProcessRequest request) {
        run(() -> {
            requireStartable(request.getRunUser(), request.getInstallPath(), request.getRunPath());
            if (!processes(named(OBSERVER).and(p -> request.getRunPath().equals(p.getCwd()))).isEmpty()) {
                return;
            }
            Map<String, String> parameters = request.getParameters() == null ? Map.of() : request.getParameters();
            List<Integer> ports = new ArrayList<>(List.of(request.getSvrPort()));
            Optional.ofNullable(parameters.get("prometheus_metrics_port")).map(String::trim).map(Integer::valueOf)
                    .ifPresent(ports::add);
            String exe = request.getInstallPath() + "/bin/observer";
            String command = String.format("%s -m arbitration -p %d", exe, request.getSvrPort());
            if (!parameters.isEmpty()) {
                command += " -o " + new TreeMap<>(parameters).entrySet().stream()
                        .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(","));
            }
            host.addProcess(OBSERVER, request.getRunUser(), request.getRunPath(), exe, ports, command);
        });
    }

    /** The run user exists, the package is installed at the install path and the run path is made. */
    private void requireStartable(String user, String installPath, String runPath) {
        requireUser(user);
        if (!host.exists(installPath + PACKAGE_INFO)) {
            throw fail("%s/bin/observer not found", installPath);
        }
        if (!host.exists(runPath)) {
            throw fail("run path %s does not exist", runPath);
        }
    }

    @Override
    public void stopObServerProcess(StopObServerProcessRequest request) {
        run(() -> {
            List<ProcessInfo> processes = host.processes();
            Predicate<ProcessInfo> target = request.getPort() != null ? listening(request.getPort())
                    : p -> Objects.equals(request.getRunPath(), p.getCwd());
            if (processes.removeIf(named(OBSERVER).and(target))) {
                host.saveProcesses(processes);
            }
        });
    }

    private Optional<ProcessInfo> observerOn(Integer sqlPort) {
        return processes(named(OBSERVER).and(listening(sqlPort))).stream().findFirst();
    }

    @Override
    public AccessObServerProcessResult accessObServerProcess(AccessObServerProcessRequest request) {
        return call(() -> {
            // Reachability is read from the target host's process table and no connection is made,
            // so any observer entry listening on the port counts as reachable.
            boolean up = StubHost.processesOf(baseDir, request.getIp()).stream()
                    .anyMatch(named(OBSERVER).and(listening(request.getPort())));
            return up ? new AccessObServerProcessResult(true, 0, "")
                    : new AccessObServerProcessResult(false, 1,
                            String.format("can't connect to %s:%d (connection refused)", request.getIp(), request.getPort()));
        });
    }

    @Override
    public ObProcessInfoResult getObProcessInfo(ObproxyProcessInfoRequest request) {
        return call(() -> {
            ProcessInfo p = observerOn(request.getSqlPort())
                    .orElseThrow(() -> fail("no observer listens on port %d", request.getSqlPort()));
            return ObProcessInfoResult.builder().pid(p.getPid()).username(p.getUsername())
                    .installPath(StringUtils.substringBeforeLast(p.getExe(), "/bin/")).runPath(p.getCwd())
                    .startCommand(p.getStartCommand()).ports(p.getPorts()).build();
        });
    }

    @Override
    public void importTimeZoneInfo(ImportTimeZoneInfoRequest request) {
        importInfo("time zone", request.getPort(), request.getTenantName());
    }

    @Override
    public void importSrsInfo(ImportSrsInfoRequest request) {
        importInfo("srs", request.getPort(), request.getTenantName());
    }

    /** The import is recorded in the server's log folder. */
    private void importInfo(String kind, Integer sqlPort, String tenantName) {
        run(() -> {
            // No data reaches the tenant; its name only appears in the log line appended below.
            ProcessInfo p = observerOn(sqlPort).orElseThrow(() -> fail("no observer listens on port %d", sqlPort));
            String log = p.getCwd() + "/log/agent_import.log";
            host.writeFile(log, host.readFile(log) + String.format("%s %s info imported into tenant %s%n",
                    OffsetDateTime.now(), kind, tenantName), p.getUsername());
        });
    }

    // ---- obshell

    @Override
    public void startObShellProcess(OperationObShellProcessRequest request) {
        run(() -> {
            String exe = request.getInstallPath() + "/bin/obshell";
            if (!processes(named(OBSHELL).and(p -> exe.equals(p.getExe()))).isEmpty()) {
                return;
            }
            ProcessInfo observer = processes(named(OBSERVER).and(p -> request.getRunPath().equals(p.getCwd())))
                    .stream().findFirst().orElseThrow(() -> fail("no observer runs in %s", request.getRunPath()));
            host.addProcess(OBSHELL, observer.getUsername(), request.getRunPath(), exe, List.of(request.getPort()),
                    String.format("%s daemon --ip %s --port %d", exe, request.getIp(), request.getPort()));
            host.writeFile(request.getRunPath() + OBSHELL_META + "/agent.json",
                    json(Map.of("ip", request.getIp(), "port", request.getPort())), observer.getUsername());
        });
    }

    @Override
    public void stopObShellProcess(OperationObShellProcessRequest request) {
        run(() -> {
            String exe = request.getInstallPath() + "/bin/obshell";
            List<ProcessInfo> processes = host.processes();
            if (processes.removeIf(named(OBSHELL).and(p -> exe.equals(p.getExe())))) {
                host.saveProcesses(processes);
            }
        });
    }

    @Override
    public void removeObShellAgent(OperationObShellProcessRequest request) {
        run(() -> {
            stopObShellProcess(request);
            if (request.getRunPath() != null) {
                host.delete(request.getRunPath() + OBSHELL_META);
            }
        });
    }

    // ---- backup storage

    /**
     * Object storage is a folder per endpoint and bucket under the stand-in's folder; the test
     * writes, reads back and removes a probe object there, as the agent does against the bucket.
     */
    @Override
    public TestBackupStorageResult testBackupStorage(TestBackupStorageRequest request) {
        return call(() -> {
            // Only blankness is checked and the secret is never compared with anything, so any
            // non-blank key pair passes, whereas object storage rejects wrong credentials.
            if (StringUtils.isAnyBlank(request.getAccessKeyId(), request.getAccessKeySecret(), request.getBucketName())) {
                return new TestBackupStorageResult(false, "access key and bucket are required");
            }
            String endpoint = StringUtils.defaultIfBlank(request.getAccessDomainName(),
                    StringUtils.defaultIfBlank(request.getRegion(), "default"));
            Path probe = baseDir.resolve("object-storage").resolve(endpoint.replace('/', '_'))
                    .resolve(request.getBucketName()).resolve(StringUtils.strip(
                            StringUtils.defaultString(request.getObjectName()), "/"))
                    .resolve(".probe-" + host.ip).normalize();
            try {
                Files.createDirectories(probe.getParent());
                Files.writeString(probe, request.getAccessKeyId());
                boolean ok = request.getAccessKeyId().equals(Files.readString(probe));
                Files.delete(probe);
                return new TestBackupStorageResult(ok, ok ? null : "probe object read back differs");
            } catch (IOException e) {
                return new TestBackupStorageResult(false, e.getMessage());
            }
        });
    }

    @Override
    public void setProcessOomScoreAdj(Integer pid, Integer oomScoreAdj) {
        run(() -> {
            ProcessInfo p = processes(x -> Objects.equals(pid, x.getPid())).stream().findFirst()
                    .orElseThrow(() -> fail("no process %d", pid));
            // The value is kept as a file at this path in the host's folder, whereas on Linux
            // writing the real /proc entry changes the process's OOM score.
            host.writeFile("/proc/" + pid + "/oom_score_adj", String.valueOf(oomScoreAdj), p.getUsername());
        });
    }
}
