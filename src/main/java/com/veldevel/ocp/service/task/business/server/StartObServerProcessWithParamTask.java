/*
 * Builds start parameters for the server's observer from the context and the server's metadata
 * row, asks the host operation service to start it in NORMAL startup mode, then waits on the
 * process. run returns at once when ServerTaskUtils.processRunning reports the process up, so a
 * repeated run does not start it twice. The zone is read from the per-host key that hostZoneKey
 * builds, falling back to the zone recorded on the server. rollback calls stopProcess for the same
 * server.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.param.StartObServerProcessParam;
import com.veldevel.ocp.service.task.util.Beans;

import org.apache.commons.lang3.StringUtils;

/**
 * First start of a new server's observer: joins the cluster through the root servers
 * (ROOT_SERVER_IPS) in the zone its host was given (hostZoneKey), with the startup options of
 * STARTUP_OPTION_STRING. Rollback stops the process.
 */
public class StartObServerProcessWithParamTask extends AbstractServerTask {

    public StartObServerProcessWithParamTask() {
        super("Start observer process with param", 300);
    }

    /** Context key of the zone a new server on the host joins. */
    public static String hostZoneKey(Long hostId) {
        // Example: host id 7 gives "host.7.zoneName"; a null id gives "host.null.zoneName" through
        // string concatenation.
        return "host." + hostId + ".zoneName";
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        if (ServerTaskUtils.processRunning(server)) {
            return context;
        }
        // defaultIfEmpty treats both a missing (null) and an empty context value as absent and
        // then uses the server's own zone name.
        String zone = StringUtils.defaultIfEmpty(context.get(hostZoneKey(server.getHostId())),
                server.getZone().getName());
        StartObServerProcessParam param = StartObServerProcessParam.builder()
                .rootServerIps(context.getList(ContextKey.ROOT_SERVER_IPS))
                .svrPort(server.getPort()).sqlPort(server.getSqlPort()).serverIp(server.getIp()).zoneName(zone)
                .optionString(context.get(ContextKey.STARTUP_OPTION_STRING))
                .additionalLibPath(ServerTaskUtils.additionalLibPath(context)).build();
        BeanUtils.getBean(ClusterHostOperationService.class).startObServerProcess(server.getHostId(),
                Beans.clusterDaoManager().nullSafeGetCluster(ServerTaskUtils.clusterId(context)),
                ServerTaskUtils.obPath(server, context), server.getRunUser(), param, ObServerStartupMode.NORMAL);
        // run returns only after waitProcess, so the steps after this one see the result of the
        // start.
        ServerTaskUtils.waitProcess(server, true);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Stops the process even when run found it already running and started nothing.
        ServerTaskUtils.stopProcess(ServerTaskUtils.server(context));
        return context;
    }
}
