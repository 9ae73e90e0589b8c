/*
 * Checks that the task's host can reach every running server of the cluster before going on. It
 * builds one item per server holding its RPC port, plus its SQL port when one is set. It sends all
 * items to the host's agent in a single request and fails with the agent's list of failed
 * connections.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.executor.model.compute.CheckPortConnectItem;
import com.veldevel.ocp.executor.model.compute.CheckPortConnectResult;
import com.veldevel.ocp.executor.model.compute.request.CheckPortConnectRequest;
import com.veldevel.ocp.service.task.business.host.HostTaskUtils;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * The new host (the branch's of HOST_IDS) must reach the RPC and SQL ports of every running server
 * of the cluster (EXISTS_RUNNING_SERVER_ADDRS); its agent tries them.
 */
@Slf4j
public class CheckServerNetworkTask extends AbstractServerTask {

    public CheckServerNetworkTask() {
        super("Check server network", 120);
    }

    @Override
    public Context run(Context context) {
        Long hostId = HostTaskUtils.hostId(context);
        List<String> addresses = context.getList(ContextKey.EXISTS_RUNNING_SERVER_ADDRS);
        // With no running servers there is nothing to reach, so the agent is never contacted.
        if (addresses.isEmpty()) {
            return context;
        }
        CheckPortConnectRequest request = new CheckPortConnectRequest();
        for (ObServerEntity server : Beans.clusterDaoManager().getServerListByAddress(addresses)) {
            // The list is copied so the SQL port can be added; a server with port 2882 and SQL
            // port 2881 is checked on both ports.
            List<Integer> ports = new ArrayList<>(List.of(server.getPort()));
            if (server.getSqlPort() != null) {
                ports.add(server.getSqlPort());
            }
            request.put(new CheckPortConnectItem(server.getIp(), ports));
        }
        CheckPortConnectResult result = Beans.remoteExecutorFactory().createAgentExecutor(hostId)
                .checkNetworkConnect(request);
        // A single unreachable port fails the step, and the message includes what the agent
        // reports as failed.
        if (!result.isAllConnectable()) {
            throw new IllegalStateException("host " + hostId + " cannot connect to " + result.getFailedList());
        }
        log.info("host {} reaches servers {}", hostId, addresses);
        return context;
    }
}
