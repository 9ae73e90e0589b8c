/*
 * Subtask that turns off SSL authentication on an OB cluster by setting cluster-level parameters
 * through a ParameterOperator created for the cluster id. The RPC parameters are set first, then
 * the SQL parameters. Rollback is prohibited and does nothing, so the parameter changes are never
 * reverted. The step declares three retries and a default timeout of 600.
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
public class DisableObClusterSSlAuthTask implements Subtask {

    @Override
    public String getName() {
        return "Disable ob cluster ssl authentication";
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
        log.info("Disable ob cluster {} SSL authentication", cluster.getName());

        ParameterOperator parameterOperator = Beans.userObOperatorFactory().createParameterOperator(clusterId);

        // The RPC-then-SQL order matches the enable task. Each parameter is its own call, so a
        // failure partway leaves the earlier settings applied, and a retry writes the same fixed
        // values again from the start.
        disableRpcSSLAuth(cluster, parameterOperator);
        disableSqlSSLAuth(cluster, parameterOperator);

        log.info("Disable ob cluster {} SSL authentication success", cluster.getName());
        return ctx;
    }

    private void disableSqlSSLAuth(ObClusterEntity cluster, ParameterOperator parameterOperator) {
        log.info("Disable sql ssl authentication for cluster {}", cluster.getName());
        // Sets the values opposite to the enable task's SQL settings: "none" instead of "TLSv1.1",
        // and "False" instead of "True".
        parameterOperator.setClusterParameter("sql_protocol_min_tls_version", "none");
        parameterOperator.setClusterParameter("ssl_client_authentication", "False");
        log.info("Disable sql ssl authentication for cluster {} success", cluster.getName());
    }

    private void disableRpcSSLAuth(ObClusterEntity cluster, ParameterOperator parameterOperator) {
        log.info("Disable rpc ssl authentication for cluster {}", cluster.getName());
        // Both RPC parameters set here receive the literal "NONE".
        parameterOperator.setClusterParameter("_ob_ssl_invited_nodes", "NONE");
        parameterOperator.setClusterParameter("rpc_client_authentication_method", "NONE");

        log.info("Disable rpc ssl authentication for cluster {} success", cluster.getName());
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
