package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.executor.model.ob.request.CleanFilesRequest;
import com.veldevel.ocp.service.task.business.host.HostTaskUtils;

import lombok.extern.slf4j.Slf4j;

/**
 * Stops the server's observer if it still runs and removes its run, data and log directories from
 * the host; the installed package stays. Hosts of SKIP_OPERATION_HOST_IDS are not touched.
 */
@Slf4j
public class CleanObServerTask extends AbstractServerTask {

    public CleanObServerTask() {
        super("Clean observer", 1800);
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = ServerTaskUtils.server(context);
        if (HostTaskUtils.skipHostOperation(context, server.getHostId())) {
            log.info("skip cleaning {} on host {}", server.getAddress(), server.getHostId());
            return context;
        }
        ServerTaskUtils.stopProcess(server);
        ServerTaskUtils.agent(server).cleanAllObFiles(CleanFilesRequest.builder()
                .obClusterName(context.get(ContextKey.CLUSTER_NAME))
                .obPath(ServerTaskUtils.obPath(server, context)).build());
        return context;
    }
}
