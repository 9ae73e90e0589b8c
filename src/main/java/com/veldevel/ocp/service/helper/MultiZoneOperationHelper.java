/*
 * Builds the task steps that restart a cluster's servers over a set of zones and checks beforehand
 * that rolling over those zones is allowed. checkRollingZoneOperation must pass first;
 * buildRestartZoneTemplate then reads ZONE_NAMES, which ZoneOperationHelper.setZoneContext has
 * filled. In ROLLING mode it repeats a stop-zone, restart-servers, start-zone block once per zone.
 * In any other mode it emits the server restart block once over every server. appendServerRestart
 * holds the shared server sequence, so both modes restart servers in the same order.
 */
package com.veldevel.ocp.service.helper;

import com.veldevel.ocp.core.constant.ob.cluster.RestartMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.info.EditionParser;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.ob.ObConstraints;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.business.host.StartObShellTask;
import com.veldevel.ocp.service.task.business.host.StopObShellTask;
import com.veldevel.ocp.service.task.business.obagent.ActiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.InactiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.server.FreezeObServerTask;
import com.veldevel.ocp.service.task.business.server.StartObServerProcessTask;
import com.veldevel.ocp.service.task.business.server.StopObServerProcessTask;
import com.veldevel.ocp.service.task.business.server.UpdateObServerStatusTask;
import com.veldevel.ocp.service.task.business.server.WaitObServerActiveTask;
import com.veldevel.ocp.service.task.business.zone.SetZoneContextTask;
import com.veldevel.ocp.service.task.business.zone.StartObZoneTask;
import com.veldevel.ocp.service.task.business.zone.StopObZoneTask;
import com.veldevel.ocp.service.task.business.zone.UpdateObZoneStatusTask;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Operations that restart the servers of several zones, zone by zone (rolling) or all at once.
 */
public class MultiZoneOperationHelper {

    /**
     * Only static helpers; no instances.
     */
    private MultiZoneOperationHelper() {}

    /**
     * Every zone must exist, and stopping any one of them on its own must leave a majority of the
     * zones running.
     */
    public static void checkRollingZoneOperation(ObClusterEntity cluster, List<String> zoneNames) {
        // Names of the zones the cluster has now, collected as a set for the membership test
        // below.
        Set<String> existing = cluster.getZones().stream().map(ObZoneEntity::getName).collect(Collectors.toSet());
        for (String zoneName : zoneNames) {
            // Fails with OB_ZONE_NAME_NOT_FOUND, naming the cluster and the zone, for the first
            // unknown name.
            ExceptionUtils.illegalArgs(existing.contains(zoneName), ErrorCodes.OB_ZONE_NAME_NOT_FOUND,
                    cluster.getName(), zoneName);
            // Each zone is checked alone, because rolling stops only one zone at a time. With 3
            // running zones and names [z1, z2], each check leaves 2 running (2*2 > 3), so both
            // pass, although stopping both at once would fail.
            ObConstraints.validateStopZoneCondition(cluster, Collections.singletonList(zoneName));
        }
    }

    /**
     * Appends the restart of the servers in ZONE_NAMES (see ZoneOperationHelper.setZoneContext).
     * ROLLING stops, restarts and starts one zone after the other; any other mode restarts all
     * servers together. Servers are frozen first when freezeServer is set; in the community
     * edition ("ce") obshell is stopped and started with the servers.
     */
    public static void buildRestartZoneTemplate(ObClusterEntity cluster, TemplateBuilder builder, Context context,
            RestartMode restartMode, Boolean freezeServer, String edition) {
        // A null freezeServer counts as false.
        boolean freeze = Boolean.TRUE.equals(freezeServer);
        // A case-insensitive match; a null edition gives false.
        boolean ce = EditionParser.CE.equalsIgnoreCase(edition);
        // Any mode other than ROLLING, null included, takes the all-at-once branch.
        if (RestartMode.ROLLING.equals(restartMode)) {
            // The list is read once while the template is built, so 3 zone names give 3 copies of
            // the block below.
            for (int i = 0; i < context.getList(ContextKey.ZONE_NAMES).size(); i++) {
                // SetZoneContextTask runs first in each block so the stop, the restart and the
                // start act on the next zone and only its servers and hosts.
                builder.andThen(new SetZoneContextTask()).andThen(new StopObZoneTask());
                appendServerRestart(builder, freeze, ce);
                // The zone starts only after its servers are active again, and its status is
                // updated last.
                builder.andThen(new StartObZoneTask()).andThen(new UpdateObZoneStatusTask());
            }
        } else {
            // There is no zone stop or start here; the restart covers every server the context
            // holds at once.
            appendServerRestart(builder, freeze, ce);
        }
    }

    /**
     * Adds one server restart sequence. It freezes if asked, deactivates the agent modules on the
     * hosts, stops obshell (ce only), stops the observer processes, starts them and waits until
     * they are active, reactivates the agent modules, starts obshell (ce only) and updates the
     * server status. The start side mirrors the stop side in reverse. The freeze steps depend on
     * freeze and the obshell steps on ce.
     */
    private static void appendServerRestart(TemplateBuilder builder, boolean freeze, boolean ce) {
        builder.andThen(new FreezeObServerTask(), ContextKey.SERVER_IDS, freeze)
                .andThen(new WaitNode(), freeze)
                .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new StopObShellTask(), ContextKey.SERVER_IDS, ce)
                .andThen(new WaitNode(), ce)
                .andThen(new StopObServerProcessTask(), ContextKey.SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new StartObServerProcessTask(), ContextKey.SERVER_IDS)
                .andThen(new WaitObServerActiveTask())
                .andThen(new ActiveAgentModuleTask(), ContextKey.SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new StartObShellTask(), ContextKey.SERVER_IDS, ce)
                .andThen(new WaitNode(), ce)
                .andThen(new UpdateObServerStatusTask(), ContextKey.SERVER_IDS);
    }
}
