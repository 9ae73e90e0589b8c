package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.obops.cluster.ServerOperationService;
import com.veldevel.ocp.obops.cluster.param.StartObServerRequest;
import com.veldevel.ocp.obops.cluster.param.StopObServerRequest;
import com.veldevel.ocp.obops.cluster.param.StopServerType;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ServerOperationJobTest extends JobTestSupport {

    @Autowired
    private ServerOperationService serverOperationService;

    /** J5 stop server (process) and J4 start server. */
    @Test
    void stopsAndStartsServerProcess() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 3, 1);
        ObServerEntity server = cluster.getServers().get(0);

        awaitSuccess(serverOperationService.stopServer(cluster.getId(), server.getId(),
                StopObServerRequest.builder().type(StopServerType.STOP_PROCESS).freezeServer(false).build()));
        assertThat(clusterDaoManager.nullSafeGetServer(server.getId()).getStatus())
                .isEqualTo(ObServerStatus.PROCESS_STOPPED);
        assertThat(observerRunning(server)).isFalse();
        assertThat(liveStatus(cluster, server)).isEqualTo("INACTIVE");

        awaitSuccess(serverOperationService.startServer(cluster.getId(),
                StartObServerRequest.builder().serverId(server.getId()).build()));
        assertThat(clusterDaoManager.nullSafeGetServer(server.getId()).getStatus()).isEqualTo(ObServerStatus.RUNNING);
        assertThat(observerRunning(server)).isTrue();
        assertThat(liveStatus(cluster, server)).isEqualTo("ACTIVE");
        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getStatus()).isEqualTo(ObClusterStatus.RUNNING);
    }

    private String liveStatus(ObClusterEntity cluster, ObServerEntity server) {
        return obOperatorFactory.createClusterOperator(cluster.getId()).listServers().stream()
                .filter(s -> s.getSvrIp().equals(server.getIp()) && s.getSvrPort().equals(server.getPort()))
                .findFirst().orElseThrow().getStatus();
    }
}
