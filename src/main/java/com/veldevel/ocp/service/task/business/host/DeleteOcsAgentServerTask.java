/*
 * Removes the obshell agent of one server, taken from SERVER_ID or the branch element of
 * SERVER_IDS, through the agent executor of that server's host. Hosts listed in
 * SKIP_OPERATION_HOST_IDS get only a log line, and the step can't be rolled back.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.compute.request.OperationObShellProcessRequest;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Takes the deleted server's obshell agent out of the cluster's obshell: the agent on its host
 * stops it and removes its membership files.
 */
@Slf4j
public class DeleteOcsAgentServerTask implements Subtask {

    @Override
    public String getName() {
        return "Delete obshell agent of server";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        ObServerEntity server = Beans.clusterDaoManager().nullSafeGetServer(
                ContextUtils.getLongValue(context, ContextKey.SERVER_ID, ContextKey.SERVER_IDS));
        // A skipped host is never contacted, so the step succeeds even when that host is
        // unreachable.
        if (HostTaskUtils.skipHostOperation(context, server.getHostId())) {
            log.info("skip deleting obshell agent of {}:{}", server.getIp(), server.getPort());
            return context;
        }
        // The request names the server by its install path, run path and ip; the port is not part
        // of it.
        OperationObShellProcessRequest request = OperationObShellProcessRequest.builder()
                .installPath(server.getInstallPath()).runPath(server.getRunPath()).ip(server.getIp()).build();
        Beans.remoteExecutorFactory().createAgentExecutor(server.getHostId()).removeObShellAgent(request);
        return context;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {
    }
}
