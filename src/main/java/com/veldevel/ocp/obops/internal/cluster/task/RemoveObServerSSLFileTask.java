/*
 * Subtask that deletes the SSL certificate files of one observer through the agent on that
 * observer's host. It reads the server id from the context and loads the server entity. From the
 * entity it builds a request carrying the run user, the cluster name and the run path, and sends
 * the request through an AgentExecutor for the server's host id. Rollback is prohibited and does
 * nothing.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.request.RemoveObSSLCertificateRequest;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RemoveObServerSSLFileTask implements Subtask {

    @Override
    public String getName() {
        return "Remove ob server SSL files";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        // The id arrives as a string and must be one decimal number. Long.parseLong turns "42"
        // into 42 but throws NumberFormatException for a value like "1,2".
        String serverIdStr = ContextUtils.get(ctx, ContextKey.SERVER_ID, ContextKey.SERVER_IDS);
        Long serverId = Long.parseLong(serverIdStr);

        ObServerEntity serverEntity = Beans.clusterDaoManager().nullSafeGetServer(serverId);
        log.info("Remove observer {} SSL files", serverEntity.getAddress());

        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(serverEntity.getHostId());
        // The request identifies the files only by run user, cluster name and run path. No
        // certificate content is sent.
        agentExecutor.removeObSSLCertificate(RemoveObSSLCertificateRequest.builder().runUser(serverEntity.getRunUser())
                .obClusterName(serverEntity.getCluster().getName())
                .obPath(ObPath.builder().runPath(serverEntity.getRunPath()).build()).build());
        log.info("Remove observer {} SSL files success", serverEntity.getAddress());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public void cancel() {

    }

}
