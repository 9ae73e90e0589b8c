/*
 * Runs the cluster event sync against a live test cluster and reads the results back through the
 * same service. A minor freeze and a killed observer each leave an event in the cluster. The sync
 * helper copies root service events first, then server events, into storage, and findSystemEvents
 * queries stored system events by cluster, time window, module and event. A second sync after a
 * new event shows that events copied earlier are not stored twice.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.monitordb.repo.ob.ObClusterServerEventRepository;
import com.veldevel.ocp.obops.cluster.model.ClusterSystemEvent;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

class ClusterSystemEventJobTest extends JobTestSupport {

    @Autowired
    private ClusterSystemEventServiceImpl clusterSystemEventService;
    @Autowired
    private ObClusterServerEventRepository serverEventRepository;

    /** J26 periodic sync of root service and server events, each run going on from the last stored; J27 query. */
    @Test
    void syncsAndFindsClusterEvents() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 2);
        long id = cluster.getId();
        ObServerEntity server = cluster.getServers().get(0);
        ObServerEntity killed = cluster.getServers().get(1);
        ClusterOperator operator = obOperatorFactory.createClusterOperator(id);
        // One minute back, so the query window covers the freeze issued just after it.
        OffsetDateTime from = OffsetDateTime.now().minusMinutes(1);

        operator.minorFreezeServer(server.getIp(), server.getPort());
        sync(id);
        assertThat(minorFreezes(id, from)).hasSize(1);
        // The freeze is a system event only, so no server event is stored for this cluster yet.
        assertThat(serverEventRepository.findFirstByClusterIdOrderByTimestampDesc(id)).isEmpty();

        // Killing the second observer gives the next sync a stop_observer server event to copy.
        killObserver(killed);
        sync(id);

        // Still exactly one freeze after the second sync, so the earlier event was not copied
        // again; its properties name the frozen server as ip:port.
        assertThat(minorFreezes(id, from)).singleElement().satisfies(e -> {
            assertThat(e.getClusterId()).isEqualTo(id);
            assertThat(e.getProperties()).containsValue(server.getIp() + ":" + server.getPort());
        });
        assertThat(serverEventRepository.findFirstByClusterIdOrderByTimestampDesc(id)).hasValueSatisfying(e -> {
            assertThat(e.getEvent()).isEqualTo("stop_observer");
            assertThat(e.getSvrIp()).isEqualTo(killed.getIp());
        });
        // Null module and event lists return every event in the window, the freeze among them.
        assertThat(clusterSystemEventService.findSystemEvents(id, from, OffsetDateTime.now(), null, null,
                PageRequest.of(0, 100)).getContent()).extracting(ClusterSystemEvent::getEvent).contains("do_minor_freeze");
    }

    /**
     * Copies both kinds of event in one step, system events first.
     */
    private void sync(long clusterId) {
        clusterSystemEventService.syncSystemEvents(clusterId);
        clusterSystemEventService.syncServerEvents(clusterId);
    }

    /**
     * Narrows the query to module minor_freeze and event do_minor_freeze, from the given instant
     * up to now, with at most ten results.
     */
    private List<ClusterSystemEvent> minorFreezes(long clusterId, OffsetDateTime from) {
        return clusterSystemEventService.findSystemEvents(clusterId, from, OffsetDateTime.now(), List.of("minor_freeze"),
                List.of("do_minor_freeze"), PageRequest.of(0, 10)).getContent();
    }
}
