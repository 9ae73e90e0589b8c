package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Stops obshell on the hosts of the servers: the branch's server when split over SERVER_IDS,
 * otherwise every server of SERVER_IDS and the standalone server (STANDALONE_CLUSTER_SERVER_ID).
 * Hosts without obshell running are left as they are.
 */
@Slf4j
public class StopObShellTask implements Subtask {

    @Override
    public String getName() {
        return "Stop obshell";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        List<String> serverIds = new ArrayList<>(context.getList(ContextKey.SERVER_IDS));
        if (!ContextKey.SERVER_IDS.getValue().equals(context.getSplitKey())
                && context.contains(ContextKey.STANDALONE_CLUSTER_SERVER_ID)) {
            serverIds.add(context.get(ContextKey.STANDALONE_CLUSTER_SERVER_ID));
        }
        if (serverIds.isEmpty() && context.contains(ContextKey.SERVER_ID)) {
            serverIds.add(context.get(ContextKey.SERVER_ID));
        }
        ClusterHostOperationService hostOperation = BeanUtils.getBean(ClusterHostOperationService.class);
        for (String serverId : serverIds) {
            ObServerEntity server = Beans.clusterDaoManager().nullSafeGetServer(Long.valueOf(serverId.trim()));
            if (HostTaskUtils.skipHostOperation(context, server.getHostId())) {
                log.info("skip stopping obshell of {}:{}", server.getIp(), server.getPort());
                continue;
            }
            hostOperation.stopShellServerProcess(server.getHostId(), server.getInstallPath());
        }
        return context;
    }

    /** obshell is started again by the steps that start the servers. */
    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {
    }
}
