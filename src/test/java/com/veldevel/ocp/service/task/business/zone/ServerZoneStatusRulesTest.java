/*
 * Unit tests, without a database or cluster, of the status rules in ServerTaskUtils and
 * ZoneTaskUtils and of SetZoneContextTask. A server's status comes from its cluster row, which may
 * be null, and a supplier saying whether the process is up. A zone's status comes from its row,
 * which may be null, and its servers' statuses. SetZoneContextTask runs three times on one Context
 * seeded with zone names, all server ids and per-zone id strings under keys from
 * ZoneOperationHelper, so each run sees what the previous run left there.
 */
package com.veldevel.ocp.service.task.business.zone;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;
import com.veldevel.ocp.service.helper.ZoneOperationHelper;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Server and zone statuses derived from the live cluster, and the walk over zones of SetZoneContextTask. */
class ServerZoneStatusRulesTest {

    /**
     * The start service time is set only when serving, and that is the one difference between the
     * RUNNING and SERVICE_STOPPED cases.
     */
    private static ObServer server(String status, boolean serving) {
        return ObServer.builder().svrIp("10.0.0.1").svrPort(2882).status(status)
                .startServiceTime(serving ? OffsetDateTime.now() : null).build();
    }

    @Test
    void serverStatusFollowsClusterRowAndProcess() {
        assertThat(ServerTaskUtils.serverStatus(null, () -> true)).isEqualTo(ObServerStatus.DELETED);
        assertThat(ServerTaskUtils.serverStatus(server("DELETING", true), () -> true))
                .isEqualTo(ObServerStatus.DELETING);
        // The row is ACTIVE and serving, yet the supplier's false gives PROCESS_STOPPED.
        assertThat(ServerTaskUtils.serverStatus(server("ACTIVE", true), () -> false))
                .isEqualTo(ObServerStatus.PROCESS_STOPPED);
        assertThat(ServerTaskUtils.serverStatus(server("ACTIVE", true), () -> true))
                .isEqualTo(ObServerStatus.RUNNING);
        assertThat(ServerTaskUtils.serverStatus(server("ACTIVE", false), () -> true))
                .isEqualTo(ObServerStatus.SERVICE_STOPPED);
        // INACTIVE gives UNAVAILABLE even with the process up.
        assertThat(ServerTaskUtils.serverStatus(server("INACTIVE", false), () -> true))
                .isEqualTo(ObServerStatus.UNAVAILABLE);
    }

    @Test
    void zoneStatusFollowsClusterRowAndServers() {
        ObZone active = ObZone.builder().zone("z1").status("ACTIVE").build();
        assertThat(ZoneTaskUtils.zoneStatus(null, List.of())).isEqualTo(ObZoneStatus.DELETED);
        // An INACTIVE zone is STOPPED even when its one server runs.
        assertThat(ZoneTaskUtils.zoneStatus(ObZone.builder().zone("z1").status("INACTIVE").build(),
                List.of(ObServerStatus.RUNNING))).isEqualTo(ObZoneStatus.STOPPED);
        assertThat(ZoneTaskUtils.zoneStatus(active, List.of())).isEqualTo(ObZoneStatus.RUNNING);
        // One RUNNING server outweighs an UNAVAILABLE one.
        assertThat(ZoneTaskUtils.zoneStatus(active, List.of(ObServerStatus.UNAVAILABLE, ObServerStatus.RUNNING)))
                .isEqualTo(ObZoneStatus.RUNNING);
        assertThat(ZoneTaskUtils.zoneStatus(active,
                List.of(ObServerStatus.SERVICE_STOPPED, ObServerStatus.PROCESS_STOPPED)))
                .isEqualTo(ObZoneStatus.SERVICE_STOPPED);
        // With neither a running nor a service-stopped server, the zone is UNAVAILABLE.
        assertThat(ZoneTaskUtils.zoneStatus(active, List.of(ObServerStatus.UNAVAILABLE,
                ObServerStatus.PROCESS_STOPPED))).isEqualTo(ObZoneStatus.UNAVAILABLE);
    }

    @Test
    void setZoneContextWalksZonesAndNarrowsIds() {
        Context context = new Context();
        context.putList(ContextKey.ZONE_NAMES, List.of("z1", "z2"));
        context.putList(ContextKey.SERVER_IDS, List.of("1", "2", "3"));
        // Per-zone ids are comma-separated strings, so the string 1,2 becomes the list 1 and 2.
        context.put(ZoneOperationHelper.zoneServerIdsKey("z1"), "1,2");
        context.put(ZoneOperationHelper.zoneServerIdsKey("z2"), "3");
        // z2 gets an empty host string while z1 gets none, so the two runs cover the absent and
        // the empty case.
        context.put(ZoneOperationHelper.zoneHostIdsKey("z2"), "");
        SetZoneContextTask task = new SetZoneContextTask();

        task.run(context);
        assertThat(context.get(ContextKey.ZONE_NAME)).isEqualTo("z1");
        assertThat(context.getList(ContextKey.SERVER_IDS)).containsExactly("1", "2");
        // With no host entry for z1, HOST_IDS is left unset rather than set to an empty list.
        assertThat(context.contains(ContextKey.HOST_IDS)).isFalse();

        task.run(context);
        assertThat(context.get(ContextKey.ZONE_NAME)).isEqualTo("z2");
        assertThat(context.getList(ContextKey.SERVER_IDS)).containsExactly("3");
        assertThat(context.getList(ContextKey.HOST_IDS)).isEmpty();

        // A run after the last zone throws.
        assertThatThrownBy(() -> task.run(context)).isInstanceOf(IllegalStateException.class);
    }
}
