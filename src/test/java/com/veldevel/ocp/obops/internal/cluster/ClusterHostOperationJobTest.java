/*
 * Integration tests for ClusterHostOperationServiceImpl on fresh hosts and on hosts of clusters
 * built by newCluster. They cover install prechecks, making and removing install, arbitration and
 * cgroup directories, disk io benchmark output, starting, stopping and probing the observer and
 * obshell processes, file cleanup, and imports run by the agent. Effects are read through
 * hostOperationService.getRealPath, the agent executor and the per-host files the agent keeps
 * under the system temp directory. Operations the agent finishes in the background are polled with
 * the local await, which fails the test after 30 seconds. PATH keeps data and log under separate
 * roots, which the clog checks rely on.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.executor.model.ob.IoBenchStair;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.executor.model.ob.request.GetIoBenchOutputRequest;
import com.veldevel.ocp.executor.model.ob.request.StopObServerProcessRequest;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.parameter.param.ObParameterParam;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ClusterHostOperationJobTest extends JobTestSupport {

    private static final String HOME = "/home/admin/oceanbase";
    /**
     * The data root /data/1/ob and the log root /data/log1/ob differ, so a clog folder under the
     * data path is expected to resolve into the log root.
     */
    private static final ObPath PATH = ObPath.builder().installPath(HOME).runPath(HOME).dataPath("/data/1/ob")
            .logPath("/data/log1/ob").build();

    @Autowired
    private ClusterHostOperationServiceImpl service;
    @Autowired
    private HostRepository hostRepository;

    /**
     * A host in a new idc with no cluster on it, so install checks start from nothing.
     */
    private Long freshHost() {
        return newHost(newIdc().getId()).getId();
    }

    /**
     * getRealPath returns an empty string for a path that does not exist on the host, and
     * non-empty otherwise.
     */
    private boolean exists(Long hostId, String path) {
        return !hostOperationService.getRealPath(hostId, path).isEmpty();
    }

    /** The file of the host's folder in the host agent stand-in. */
    private static Path hostFile(String ip, String path) {
        // The absolute host path is appended beneath the host's fs folder. For example,
        // /data/1/ob/x ends up under tmpdir/ocp-agent-stub/<ip>/fs/data/1/ob/x.
        return Paths.get(System.getProperty("java.io.tmpdir"), "ocp-agent-stub", ip, "fs", path);
    }

    /** Waits for an agent job handed off in the background (30 s at most). */
    private static void await(BooleanSupplier done) {
        // The condition is checked before the deadline, so a job that finishes on the last pass
        // still passes; checks repeat every 200 ms.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("agent job not done in 30 s").isLessThan(deadline);
            LockSupport.parkNanos(200_000_000L);
        }
    }

    private static ObPath pathOf(ObServerEntity server) {
        // Builds the server's paths from an empty task context.
        return ServerTaskUtils.obPath(server, new Context());
    }

    private static ObStartupParameters parameter(String name, String value) {
        return ObStartupParameters.of(new ObParameterParam(name, value));
    }

    /** J18: a free host passes install and disk checks; a used run path, too big a data file, a bad percentage don't. */
    @Test
    void preChecksObserverInstall() {
        Long host = freshHost();
        // A fresh host passes the precheck. Its disk check accepts both an empty parameter set and
        // a 100G data file.
        service.obInstallPreCheck(host, uniqueName("c"), OB_VERSION, PATH);
        service.checkObPathUsage(host, PATH, ObStartupParameters.empty());
        service.checkObPathUsage(host, PATH, parameter("datafile_size", "100G"));

        ObServerEntity server = newCluster(OB_VERSION, 1, 1).getServers().get(0);
        // The running server's host and paths are already in use, which the precheck reports as
        // COMMON_UNEXPECTED.
        assertCode(() -> service.obInstallPreCheck(server.getHostId(), uniqueName("c"), OB_VERSION, pathOf(server)),
                ErrorCodes.COMMON_UNEXPECTED);
        assertCode(() -> service.checkObPathUsage(host, PATH, parameter("datafile_size", "2T")),
                ErrorCodes.COMPUTE_HOST_DISK_SPACE_NOT_ENOUGH);
        // A non-numeric percentage surfaces as a bare NumberFormatException, not as an error code.
        assertThatThrownBy(() -> service.checkObPathUsage(host, PATH, parameter("datafile_disk_percentage", "abc")))
                .isInstanceOf(NumberFormatException.class);
    }

    /** J19: install, arbitration and cgroup directories are made on the host and removed again. */
    @Test
    void preparesAndCleansInstallDirectories() {
        Long host = freshHost();
        String name = uniqueName("c");

        service.obInstallPrepareDirectories(host, name, OB_VERSION, PATH, RUN_USER);
        assertThat(exists(host, HOME + "/etc")).isTrue();
        assertThat(exists(host, "/data/1/ob/sstable")).isTrue();
        // The clog folder is made under the data path but resolves into the log root.
        assertThat(hostOperationService.getRealPath(host, "/data/1/ob/clog")).isEqualTo("/data/log1/ob/clog");
        service.obInstallPrepareCGroupEnv(host, OB_VERSION, PATH, RUN_USER);
        assertThat(exists(host, HOME + "/cgroup")).isTrue();
        service.setObServerProcessToSystemdCgroup(host);
        assertThat(exists(host, "/sys/fs/cgroup/systemd/observer.slice/cgroup.procs")).isTrue();
        // With a null last argument, the arbitration store is made under the run path; cleansFiles
        // passes /data/arb instead.
        service.arbitrationInstallPrepareDirectories(host, "/home/admin/arb", "/home/admin/arb", RUN_USER, null);
        assertThat(exists(host, "/home/admin/arb/store/clog")).isTrue();

        // The cgroup environment is cleaned before the directories, and each removal is checked
        // right away.
        service.obInstallCleanCGroupEnv(host, OB_VERSION, PATH);
        assertThat(exists(host, HOME + "/cgroup")).isFalse();
        service.obInstallCleanDirectories(host, name, PATH);
        assertThat(exists(host, HOME + "/etc")).isFalse();
        assertThat(exists(host, "/data/1/ob")).isFalse();
        // An unknown host id fails with NotFoundException before anything is made.
        assertThatThrownBy(() -> service.obInstallPrepareDirectories(Long.MAX_VALUE, name, OB_VERSION, PATH, RUN_USER))
                .isInstanceOf(NotFoundException.class);
    }

    /** J20: the benchmark output is measured in the background or written from the host's recorded figures. */
    @Test
    void benchmarksDiskIo() {
        HostEntity host = newHost(newIdc().getId());
        Long id = host.getId();
        service.obInstallPrepareDirectories(id, uniqueName("c"), OB_VERSION, PATH, RUN_USER);
        // Right after the directories are made, there is no valid benchmark output yet.
        assertCode(() -> service.checkIoBenchOutput(id, PATH), ErrorCodes.COMPUTE_HOST_IO_BENCH_OUTPUT_INVALID);

        service.doIoBench(id, uniqueName("c"), PATH, RUN_USER);
        // catchThrowableOfType returns null once the check no longer throws OcpException, which
        // means the background benchmark has finished.
        await(() -> catchThrowableOfType(() -> service.checkIoBenchOutput(id, PATH), OcpException.class) == null);

        // The host has no recorded io figures yet, so generating output from them is rejected.
        assertCode(() -> service.generateIoBenchOutput(id, HOME, RUN_USER), ErrorCodes.COMMON_ILLEGAL_ARGUMENT);
        // Two stairs are saved on the host, and the generated output must list their iops in the
        // same order: 12500, then 5000.
        host.setIoPerformanceJson(JsonUtils.toJsonString(List.of(new IoBenchStair("READ", 65536L, 80L, 12500L),
                new IoBenchStair("WRITE", 65536L, 200L, 5000L))));
        hostRepository.save(host);
        service.generateIoBenchOutput(id, HOME, RUN_USER);
        assertThat(remoteExecutorFactory.createAgentExecutor(id).getObIoBenchOutput(GetIoBenchOutputRequest.builder()
                .runPath(HOME).installPath(HOME).build()).getStairs()).extracting(IoBenchStair::getIops)
                .containsExactly(12500L, 5000L);
    }

    /** J21: the observer starts with the rs list (local ip from 4.2), restarts from its saved config, is probed. */
    @Test
    void startsAndProbesObserver() {
        List<ObServerEntity> servers = newCluster(OB_VERSION, 2, 1).getServers();
        ObServerEntity server = servers.get(0);
        ObServerEntity other = servers.get(1);
        Long host = server.getHostId();
        // With two servers, the start command must carry " -I " with this server's ip and an rs
        // list naming both servers in order.
        assertThat(service.getObProcessInfo(host, SQL_PORT).getStartCommand()).contains(" -I " + server.getIp())
                .contains(String.format("-r %s:2882:2881;%s:2882:2881 ", server.getIp(), other.getIp()));
        assertThat(service.isObServerProcessAccessible(host, "root", PASSWORD)).isTrue();

        // After the process is stopped by its server port, the server is neither reachable nor
        // listed as a process.
        remoteExecutorFactory.createAgentExecutor(host)
                .stopObServerProcess(StopObServerProcessRequest.builder().port(SVR_PORT).build());
        assertThat(service.isObServerProcessAccessible(host, "root", PASSWORD)).isFalse();
        assertThat(service.tryGetObProcessInfo(host, SQL_PORT)).isEmpty();
        // The restart uses the server's own paths, and the new process must report OB_HOME as its
        // run path.
        service.startObServerProcess(host, pathOf(server), RUN_USER, ObServerStartupMode.NORMAL);
        assertThat(service.tryGetObProcessInfo(host, SQL_PORT)).hasValueSatisfying(p -> assertThat(p.getRunPath())
                .isEqualTo(OB_HOME));

        ObServerEntity old = newCluster("4.1.0.0", 1, 1).getServers().get(0);
        assertThat(service.getObProcessInfo(old.getHostId(), SQL_PORT).getStartCommand()).doesNotContain(" -I ");
        // A fresh host carries no server, so the probe fails on the host id.
        assertCode(() -> service.isObServerProcessAccessible(freshHost(), "root", null),
                ErrorCodes.OB_SERVER_HOST_ID_NOT_FOUND);
    }

    /** J22: data files are emptied, all files removed in the background, arbitration files with their clog link. */
    @Test
    void cleansFiles() throws IOException {
        HostEntity host = newHost(newIdc().getId());
        Long id = host.getId();
        String name = uniqueName("c");
        service.obInstallPrepareDirectories(id, name, OB_VERSION, PATH, RUN_USER);
        // Writes a file straight into the agent's folder for the host's inner ip, giving
        // cleanDataFiles something to remove.
        Files.writeString(hostFile(host.getInnerIpAddress(), "/data/1/ob/sstable/block_file"), "data");
        // Here the arbitration store is placed at /data/arb and linked into the run path.
        // cleanArbitrationFiles must remove both the store and the link target.
        service.arbitrationInstallPrepareDirectories(id, "/home/admin/arb", "/home/admin/arb", RUN_USER, "/data/arb");

        // Files inside the data folders go, but the folders themselves stay.
        service.cleanDataFiles(id, name, PATH);
        assertThat(exists(id, "/data/1/ob/sstable/block_file")).isFalse();
        assertThat(exists(id, "/data/1/ob/sstable")).isTrue();
        service.cleanArbitrationFiles(id, "/home/admin/arb");
        assertThat(exists(id, "/home/admin/arb/store")).isFalse();
        assertThat(exists(id, "/data/arb")).isFalse();
        // cleanAllFiles returns before the agent is done, so the test waits for the etc folder to
        // go before checking the data root.
        service.cleanAllFiles(id, name, PATH);
        await(() -> !exists(id, HOME + "/etc"));
        assertThat(exists(id, "/data/1/ob")).isFalse();
    }

    /** J23: time zone and SRS data are imported by the agent in the background. */
    @Test
    void importsTimeZoneAndSrsInfo() {
        ObServerEntity server = newCluster(OB_VERSION, 1, 1).getServers().get(0);
        // The agent is pointed at the server's SQL port.
        ObServerAddr address = ObServerAddr.builder().address(server.getIp()).port(SQL_PORT).build();

        service.importTimeZoneInfo(server.getHostId(), pathOf(server), address, PASSWORD, "sys");
        service.importSrsInfo(server.getHostId(), pathOf(server), address, PASSWORD, "sys");

        // Both imports write to the same log file, and the test waits until it holds both lines.
        Path log = hostFile(server.getIp(), OB_HOME + "/log/agent_import.log");
        await(() -> {
            try {
                // A missing log counts as empty, and an IOException counts as not yet done; both
                // lead to another poll.
                String text = Files.exists(log) ? Files.readString(log) : "";
                return text.contains("time zone info imported into tenant sys")
                        && text.contains("srs info imported into tenant sys");
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** J24: obshell runs next to the observer and stops again. */
    @Test
    void startsAndStopsObshell() {
        ObServerEntity server = newCluster(OB_VERSION, 1, 1).getServers().get(0);

        // The obshell process must listen on exactly port 2886, and none may remain after the
        // stop.
        service.startObShellServerProcess(server.getHostId(), OB_HOME, OB_HOME, 2886, server.getIp(), PASSWORD);
        assertThat(processes(server.getHostId(), "obshell")).extracting(ProcessInfo::getPorts)
                .containsExactly(List.of(2886));
        service.stopShellServerProcess(server.getHostId(), OB_HOME);
        assertThat(processes(server.getHostId(), "obshell")).isEmpty();
    }
}
