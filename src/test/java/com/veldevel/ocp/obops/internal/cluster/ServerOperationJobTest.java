/*
 * Exercises each server job of ServerOperationService end to end on a cluster built by newCluster
 * from JobTestSupport. Each test submits an operation, hands its result to awaitSuccess, and then
 * checks three views of the same server: the metadb row read through clusterDaoManager, the
 * observer process on its host via observerRunning, and the status the live cluster reports
 * through the operator from obOperatorFactory. The private helpers do the lookups. server searches
 * a freshly reloaded cluster by host id, and live searches the live server list by ip and port. A
 * last test feeds invalid input to four operations and checks that each is refused with its error
 * code while the server and cluster stay RUNNING.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.obops.cluster.ServerOperationService;
import com.veldevel.ocp.obops.cluster.param.AddServerParam;
import com.veldevel.ocp.obops.cluster.param.BatchAddServerRequest;
import com.veldevel.ocp.obops.cluster.param.BatchDeleteObServerRequest;
import com.veldevel.ocp.obops.cluster.param.DeleteObServerRequest;
import com.veldevel.ocp.obops.cluster.param.ReinstallServerParam;
import com.veldevel.ocp.obops.cluster.param.ReplaceServerParam;
import com.veldevel.ocp.obops.cluster.param.RestartServerParam;
import com.veldevel.ocp.obops.cluster.param.StartObServerRequest;
import com.veldevel.ocp.obops.cluster.param.StopObServerRequest;
import com.veldevel.ocp.obops.cluster.param.StopServerType;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ServerOperationJobTest extends JobTestSupport {

    @Autowired
    private ServerOperationService serverOperationService;
    @Autowired
    private HostRepository hostRepository;

    /** J5 stop server (service, then process with a freeze) and J4 start server. */
    @Test
    void stopsAndStartsServerProcess() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 3, 1);
        ObServerEntity server = cluster.getServers().get(0);

        // Stopping runs as two separate jobs, service first and then process. The status is read
        // back after each one, so SERVICE_STOPPED is checked as the state in between.
        awaitSuccess(serverOperationService.stopServer(cluster.getId(), server.getId(),
                StopObServerRequest.builder().type(StopServerType.STOP_SERVICE).build()));
        assertThat(clusterDaoManager.nullSafeGetServer(server.getId()).getStatus())
                .isEqualTo(ObServerStatus.SERVICE_STOPPED);
        awaitSuccess(serverOperationService.stopServer(cluster.getId(), server.getId(),
                StopObServerRequest.builder().type(StopServerType.STOP_PROCESS).freezeServer(true).build()));
        assertThat(clusterDaoManager.nullSafeGetServer(server.getId()).getStatus())
                .isEqualTo(ObServerStatus.PROCESS_STOPPED);
        // The metadb status is checked against the host process and against the cluster's own
        // view. A row that says PROCESS_STOPPED while the observer still runs would therefore fail
        // here.
        assertThat(observerRunning(server)).isFalse();
        assertThat(liveStatus(cluster, server)).isEqualTo("INACTIVE");

        awaitSuccess(serverOperationService.startServer(cluster.getId(),
                StartObServerRequest.builder().serverId(server.getId()).build()));
        assertThat(clusterDaoManager.nullSafeGetServer(server.getId()).getStatus()).isEqualTo(ObServerStatus.RUNNING);
        assertThat(observerRunning(server)).isTrue();
        assertThat(liveStatus(cluster, server)).isEqualTo("ACTIVE");
        // Starting a single server must also leave the cluster row RUNNING.
        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getStatus()).isEqualTo(ObClusterStatus.RUNNING);
    }

    /** J1 add servers (batch and single form) and J2 delete servers (batch and single form). */
    @Test
    void addsAndDeletesServers() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        // Both new hosts are placed in the IDC of the cluster's first listed zone.
        Long idcId = cluster.getZones().get(0).getIdcId();
        HostEntity first = newHost(idcId);
        HostEntity second = newHost(idcId);

        // The batch request and the single AddServerParam overload each run once with one host, so
        // both entry points are covered.
        awaitSuccess(serverOperationService.addServer(cluster.getId(), BatchAddServerRequest.builder()
                .zones(List.of(AddServerParam.builder().zoneName("zone1").servers(List.of(first.getId())).build()))
                .build()));
        awaitSuccess(serverOperationService.addServer(cluster.getId(),
                AddServerParam.builder().zoneName("zone1").servers(List.of(second.getId())).build()));
        // Servers are looked up by host id in a reloaded cluster, and orElseThrow fails the test
        // if a host got no server row.
        ObServerEntity s1 = server(cluster, first).orElseThrow();
        ObServerEntity s2 = server(cluster, second).orElseThrow();
        for (ObServerEntity s : List.of(s1, s2)) {
            assertThat(s.getStatus()).isEqualTo(ObServerStatus.RUNNING);
            assertThat(observerRunning(s)).isTrue();
            assertThat(liveStatus(cluster, s)).isEqualTo("ACTIVE");
        }

        // s1 and s2 are entities read before deletion. They are still needed afterwards to check
        // the processes on their hosts.
        awaitSuccess(serverOperationService.deleteServer(cluster.getId(),
                BatchDeleteObServerRequest.builder().serverIds(List.of(s1.getId())).build()));
        awaitSuccess(serverOperationService.deleteServer(cluster.getId(), new DeleteObServerRequest(s2.getId(), false)));
        assertThat(server(cluster, first)).isEmpty();
        assertThat(server(cluster, second)).isEmpty();
        assertThat(observerRunning(s1) || observerRunning(s2)).isFalse();
        // After both deletions the live cluster must list a single server, so neither added server
        // is still registered there.
        assertThat(obOperatorFactory.createClusterOperator(cluster.getId()).listServers()).hasSize(1);
        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getStatus()).isEqualTo(ObClusterStatus.RUNNING);
    }

    /** J3 replace server: the new host's server joins, the old one leaves. */
    @Test
    void replacesServer() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 2);
        // Index 1 is the second server of the (1, 2) layout, and the new host is created in the
        // IDC of that server's zone.
        ObServerEntity old = cluster.getServers().get(1);
        HostEntity host = newHost(old.getZone().getIdcId());

        awaitSuccess(serverOperationService.replaceServer(cluster.getId(), old.getId(),
                ReplaceServerParam.builder().hostId(host.getId()).build()));

        ObServerEntity replacement = server(cluster, host).orElseThrow();
        assertThat(replacement.getStatus()).isEqualTo(ObServerStatus.RUNNING);
        assertThat(observerRunning(replacement)).isTrue();
        // The old host entity is fetched so that the by-host helper can show no server row points
        // at it any more.
        assertThat(server(cluster, hostRepository.findById(old.getHostId()).orElseThrow())).isEmpty();
        assertThat(observerRunning(old)).isFalse();
        // The live list must hold exactly the untouched server's ip and the new host's inner ip,
        // in any order.
        assertThat(obOperatorFactory.createClusterOperator(cluster.getId()).listServers())
                .extracting(s -> s.getSvrIp()).containsExactlyInAnyOrder(cluster.getServers().get(0).getIp(),
                        host.getInnerIpAddress());
    }

    /** J6 restart server: a new observer process, the server RUNNING again. */
    @Test
    void restartsServer() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 3, 1);
        ObServerEntity server = cluster.getServers().get(0);
        // This start service time is the baseline. A later value after the job shows the observer
        // was started again rather than left running.
        OffsetDateTime started = live(cluster, server).getStartServiceTime();

        awaitSuccess(serverOperationService.restartServer(cluster.getId(), server.getId(),
                new RestartServerParam(false, true)));

        assertThat(clusterDaoManager.nullSafeGetServer(server.getId()).getStatus()).isEqualTo(ObServerStatus.RUNNING);
        assertThat(observerRunning(server)).isTrue();
        assertThat(live(cluster, server).getStartServiceTime()).isAfter(started);
        assertThat(liveStatus(cluster, server)).isEqualTo("ACTIVE");
    }

    /** J7 reinstall server: deleted from the cluster, installed and added again on its host. */
    @Test
    void reinstallsServer() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 2);
        ObServerEntity server = cluster.getServers().get(1);
        // As in the restart test, the start service time read here must be exceeded once the
        // reinstall is done.
        OffsetDateTime started = live(cluster, server).getStartServiceTime();

        awaitSuccess(serverOperationService.reinstallServer(cluster.getId(), server.getId(), new ReinstallServerParam()));

        assertThat(clusterDaoManager.nullSafeGetServer(server.getId()).getStatus()).isEqualTo(ObServerStatus.RUNNING);
        assertThat(observerRunning(server)).isTrue();
        assertThat(live(cluster, server).getStartServiceTime()).isAfter(started);
        assertThat(liveStatus(cluster, server)).isEqualTo("ACTIVE");
        // The reinstall must not leave server_permanent_offline_time at a value of 60s in the
        // cluster's parameters.
        assertThat(obOperatorFactory.createParameterOperator(cluster.getId())
                .getClusterParameter("server_permanent_offline_time")).extracting(p -> p.getValue()).doesNotContain("60s");
    }

    @Test
    void refusesServerOperationsOnBadInput() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObServerEntity server = cluster.getServers().get(0);
        ObZoneEntity zone = server.getZone();

        // The server is RUNNING, so starting it is refused for lacking the required status.
        assertCode(() -> serverOperationService.startServer(cluster.getId(),
                StartObServerRequest.builder().serverId(server.getId()).build()), ErrorCodes.OB_SERVER_SPECIFIC_STATUS_REQUIRED);
        // Id -1 matches no server, so the delete fails on lookup.
        assertCode(() -> serverOperationService.deleteServer(cluster.getId(), new DeleteObServerRequest(-1L, false)),
                ErrorCodes.OB_SERVER_ID_NOT_FOUND);
        // A host is saved with architecture aarch64 so that replacing onto it fails the
        // architecture check.
        HostEntity arm = newHost(zone.getIdcId());
        arm.setArchitecture("aarch64");
        hostRepository.save(arm);
        assertCode(() -> serverOperationService.replaceServer(cluster.getId(), server.getId(),
                ReplaceServerParam.builder().hostId(arm.getId()).build()), ErrorCodes.OB_CLUSTER_HOST_ARCH_NOT_MATCH);
        // win10 is not accepted as a package operating system for a reinstall.
        assertCode(() -> serverOperationService.reinstallServer(cluster.getId(), server.getId(),
                ReinstallServerParam.builder().packageOperatingSystem("win10").build()), ErrorCodes.COMMON_ILLEGAL_ARGUMENT);
        // The refusals must change nothing: the server and cluster are still RUNNING afterwards.
        assertThat(clusterDaoManager.nullSafeGetServer(server.getId()).getStatus()).isEqualTo(ObServerStatus.RUNNING);
        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getStatus()).isEqualTo(ObClusterStatus.RUNNING);
    }

    /**
     * Reloads the cluster from metadb so rows added or deleted by a job are seen. equals is called
     * on the host's id, so a server row with no host id is skipped instead of throwing.
     */
    private Optional<ObServerEntity> server(ObClusterEntity cluster, HostEntity host) {
        return clusterDaoManager.nullSafeGetCluster(cluster.getId()).getServers().stream()
                .filter(s -> host.getId().equals(s.getHostId())).findFirst();
    }

    private String liveStatus(ObClusterEntity cluster, ObServerEntity server) {
        return live(cluster, server).getStatus();
    }

    /**
     * Matches the live server on both ip and port with equals. orElseThrow raises
     * NoSuchElementException when the cluster does not list the server.
     */
    private ObServer live(ObClusterEntity cluster, ObServerEntity server) {
        return obOperatorFactory.createClusterOperator(cluster.getId()).listServers().stream()
                .filter(s -> s.getSvrIp().equals(server.getIp()) && s.getSvrPort().equals(server.getPort()))
                .findFirst().orElseThrow();
    }
}
