/*
 * Subtask that turns on SSL authentication on an OB cluster by setting cluster-level parameters
 * through a ParameterOperator created for the cluster id. The RPC parameters are set first, then
 * the SQL parameters. Rollback is prohibited and does nothing, so once the parameters are applied
 * they stay. The step declares three retries and a default timeout of 600.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EnableObClusterSSLAuthTask implements Subtask {

    @Override
    public String getName() {
        return "Enable ob cluster ssl authentication";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        log.info("Enable ob cluster {} SSL authentication", cluster.getName());

        ParameterOperator parameterOperator = Beans.userObOperatorFactory().createParameterOperator(clusterId);

        // The RPC settings go in before the SQL settings. Each parameter is a separate call, so a
        // failure partway leaves the earlier parameters set, and a retry reapplies all four fixed
        // values.
        enableRpcSSLAuth(cluster, parameterOperator);
        enableSqlSSLAuth(cluster, parameterOperator);

        log.info("Enable ob cluster {} SSL authentication success", cluster.getName());
        return ctx;
    }

    private void enableSqlSSLAuth(ObClusterEntity cluster, ParameterOperator parameterOperator) {
        log.info("Enable sql ssl authentication for cluster {}", cluster.getName());
        // Requires at least TLSv1.1 on the SQL protocol and turns on client authentication. The
        // disable task resets these to "none" and "False".
        parameterOperator.setClusterParameter("sql_protocol_min_tls_version", "TLSv1.1");
        parameterOperator.setClusterParameter("ssl_client_authentication", "True");
        log.info("Enable sql ssl authentication for cluster {} success", cluster.getName());
    }

    private void enableRpcSSLAuth(ObClusterEntity cluster, ParameterOperator parameterOperator) {
        log.info("Enable rpc ssl authentication for cluster {}", cluster.getName());
        // The server side accepts "ALL" methods, while the client side uses "SSL_NO_ENCRYPT".
        parameterOperator.setClusterParameter("rpc_server_authentication_method", "ALL");
        parameterOperator.setClusterParameter("rpc_client_authentication_method", "SSL_NO_ENCRYPT");

        log.info("Enable rpc ssl authentication for cluster {} success", cluster.getName());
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

    @Override
    public int getRetryCount() {
        return 3;
    }
}
