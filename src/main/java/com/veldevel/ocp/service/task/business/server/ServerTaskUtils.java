package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.executor.model.ob.request.StartObServerProcessRequest;
import com.veldevel.ocp.executor.model.ob.request.StopObServerProcessRequest;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.service.task.business.host.HostTaskUtils;
import com.veldevel.ocp.service.task.business.zone.ZoneTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * What the server steps share: the servers a step works on, their paths, their observer process
 * on the host, their state in the ob cluster and the metadb status that follows from it.
 */
@Slf4j
public final class ServerTaskUtils {

    static final String OBSERVER = "observer";
    private static final Duration PROCESS_WAIT = Duration.ofSeconds(120);

    private ServerTaskUtils() {}

    public static Long clusterId(Context ctx) {
        return ctx.getLong(ContextKey.CLUSTER_ID);
    }

    /**
     * The server of this step: the one on the branch's host in a step split over HOST_IDS, else
     * SERVER_ID or the branch's element of SERVER_IDS.
     */
    public static ObServerEntity server(Context ctx) {
        if (ContextKey.HOST_IDS.getValue().equals(ctx.getSplitKey())) {
            Long hostId = HostTaskUtils.hostId(ctx);
            return Beans.clusterDaoManager().nullSafeGetCluster(clusterId(ctx)).getServers().stream()
                    .filter(s -> hostId.equals(s.getHostId()))
                    .min(Comparator.comparing(s -> s.getStatus() == ObServerStatus.DELETED))
                    .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_SERVER_HOST_ID_NOT_FOUND, hostId));
        }
        return Beans.clusterDaoManager().nullSafeGetServer(
                ContextUtils.getLongValue(ctx, ContextKey.SERVER_ID, ContextKey.SERVER_IDS));
    }

    /** All servers of a step that runs once for them: SERVER_IDS, or SERVER_ID without a list. */
    static List<ObServerEntity> servers(Context ctx) {
        List<String> ids = ctx.contains(ContextKey.SERVER_IDS) ? ctx.getList(ContextKey.SERVER_IDS)
                : ctx.getList(ContextKey.SERVER_ID);
        return ids.stream().map(id -> Beans.clusterDaoManager().nullSafeGetServer(Long.valueOf(id.trim())))
                .collect(Collectors.toList());
    }

    /**
     * The server's install and run path; data in its data_dir startup option (STARTUP_OPTION_STRING,
     * else the cluster's startup parameters), by default the run path's "store". The clog may be a
     * link into another disk; the agent follows it.
     */
    public static ObPath obPath(ObServerEntity server, Context ctx) {
        String options = ctx.get(ContextKey.STARTUP_OPTION_STRING);
        ObClusterEntity cluster = server.getCluster();
        Map<String, String> map = options != null ? ObStartupParameters.fromContextString(options).toMap()
                : ObStartupParameters.fromMap(cluster == null ? null : cluster.getStartupParameters()).toMap();
        return ObPath.builder().installPath(server.getInstallPath()).runPath(server.getRunPath())
                .dataPath(StringUtils.defaultIfBlank(map.get("data_dir"), server.getRunPath() + "/store")).build();
    }

    /** The JVM libraries (LD_LIBRARY_PATH) of a cluster running with a JVM environment, else null. */
    static String additionalLibPath(Context ctx) {
        String javaHome = ctx.get(ContextKey.JAVA_HOME_PATH);
        return StringUtils.isBlank(javaHome) ? null : StringUtils.removeEnd(javaHome, "/") + "/lib/server";
    }

    static AgentExecutor agent(ObServerEntity server) {
        return Beans.remoteExecutorFactory().createAgentExecutor(server.getHostId());
    }

    static boolean processRunning(ObServerEntity server) {
        return Beans.hostOperationService().processExists(server.getHostId(), OBSERVER, server.getPort());
    }

    /** Starts the observer from the config it saved at its first start, and waits until it runs. */
    static void startProcess(ObServerEntity server, Context ctx) {
        if (processRunning(server)) {
            log.info("observer {} already runs", server.getAddress());
            return;
        }
        agent(server).startObServerProcess(StartObServerProcessRequest.withoutArguments(obPath(server, ctx),
                server.getRunUser(), ObServerStartupMode.NORMAL, additionalLibPath(ctx)));
        waitProcess(server, true);
    }

    static void stopProcess(ObServerEntity server) {
        if (!processRunning(server)) {
            log.info("observer {} is not running", server.getAddress());
            return;
        }
        agent(server).stopObServerProcess(StopObServerProcessRequest.builder().port(server.getPort()).build());
        waitProcess(server, false);
    }

    static void waitProcess(ObServerEntity server, boolean running) {
        Retry.executeUntilWithTimeout(() -> processRunning(server), r -> r == running, 2, PROCESS_WAIT,
                () -> new IllegalStateException("observer " + server.getAddress() + (running ? " did not start"
                        : " did not stop")));
    }

    public static ClusterOperator clusterOperator(Context ctx) {
        return Beans.userObOperatorFactory().createClusterOperator(clusterId(ctx));
    }

    static Optional<ObServer> obServer(ClusterOperator operator, ObServerEntity server) {
        return operator.listServers().stream()
                .filter(o -> server.getIp().equals(o.getSvrIp()) && server.getPort().equals(o.getSvrPort()))
                .findFirst();
    }

    static boolean serving(ObServer live) {
        return "ACTIVE".equals(live.getStatus()) && live.getStartServiceTime() != null;
    }

    /**
     * The metadb status of a server from its row in the cluster (null: not in the cluster) and its
     * process: DELETED, DELETING, PROCESS_STOPPED without a process, RUNNING when active and
     * serving, SERVICE_STOPPED when active with its service stopped, else UNAVAILABLE.
     */
    public static ObServerStatus serverStatus(ObServer live, BooleanSupplier processRunning) {
        if (live == null) {
            return ObServerStatus.DELETED;
        }
        if ("DELETING".equals(live.getStatus())) {
            return ObServerStatus.DELETING;
        }
        if (!processRunning.getAsBoolean()) {
            return ObServerStatus.PROCESS_STOPPED;
        }
        if ("ACTIVE".equals(live.getStatus())) {
            return live.getStartServiceTime() != null ? ObServerStatus.RUNNING : ObServerStatus.SERVICE_STOPPED;
        }
        return ObServerStatus.UNAVAILABLE;
    }

    /**
     * A host whose agent doesn't answer counts as running its process: the cluster's view decides. A
     * cluster that refuses connections has no observer serving: the server is not active there.
     */
    static ObServerStatus liveStatus(Context ctx, ObServerEntity server) {
        BooleanSupplier process = () -> {
            try {
                return processRunning(server);
            } catch (RuntimeException e) {
                log.warn("process of {} unknown: {}", server.getAddress(), e.getMessage());
                return true;
            }
        };
        try {
            return serverStatus(obServer(clusterOperator(ctx), server).orElse(null), process);
        } catch (ConnectorInitFailedException e) {
            log.warn("cluster of {} refuses connections: {}", server.getAddress(), e.getMessage());
            return process.getAsBoolean() ? ObServerStatus.UNAVAILABLE : ObServerStatus.PROCESS_STOPPED;
        }
    }

    /**
     * After a failed task: the server's status from the live state (FORMER_SERVER_STATUS, else
     * UNAVAILABLE, when the cluster can't be read), then its zone's and the cluster's.
     */
    static void restoreStatuses(Context ctx, ObServerEntity server) {
        ObServerStatus status;
        try {
            status = liveStatus(ctx, server);
        } catch (RuntimeException e) {
            log.warn("state of {} unknown: {}", server.getAddress(), e.getMessage());
            String former = ctx.get(ContextKey.FORMER_SERVER_STATUS);
            status = former != null ? ObServerStatus.valueOf(former) : ObServerStatus.UNAVAILABLE;
        }
        Beans.clusterDaoManager().updateServer(server.getId(), status);
        ZoneTaskUtils.restoreZone(ctx, server.getZone().getName());
        ZoneTaskUtils.restoreCluster(ctx);
    }
}
