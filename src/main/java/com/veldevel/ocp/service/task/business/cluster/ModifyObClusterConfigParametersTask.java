/*
 * Reads a JSON list of name and value pairs from the context and turns each pair into an agent
 * config item. It then sends one update request holding all items to the agent on each host of the
 * cluster's non-deleted servers. Null host ids and duplicates are dropped, so a host carrying two
 * servers is updated once.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.executor.model.agent.UpdateAgentConfigRequest;
import com.veldevel.ocp.service.parameter.model.UpdateConfigParameterParam;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

/**
 * Pushes the host agent config items of OCP_AGENT_MODIFY_CONFIG_PARAMETERS (JSON [{name, value}]) to the
 * agent of every server host of CLUSTER_ID; the agents keep the items not named. An agent error fails the
 * step. Nothing to roll back: the agents' former values are not known here.
 */
@Slf4j
public class ModifyObClusterConfigParametersTask implements Subtask {

    @Override
    public String getName() {
        return "Modify obCluster config parameters";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public int getRetryCount() {
        // The runner gets a retry count of 2. Each retry sends every item to every host again.
        return 2;
    }

    @Override
    public Context run(Context context) {
        Long clusterId = context.getLong(ContextKey.CLUSTER_ID);
        List<UpdateConfigParameterParam> params = JsonUtils.fromJsonList(
                context.get(ContextKey.OCP_AGENT_MODIFY_CONFIG_PARAMETERS), UpdateConfigParameterParam.class);
        // A null list stops the step before any agent is contacted. An empty list passes and sends
        // requests with no items.
        Validate.notNull(params, "invalid config parameters in context");
        List<ConfigItem> items = params.stream()
                .map(p -> ConfigItem.builder().key(p.getName()).value(p.getValue()).build()).toList();
        // For example, servers on hosts 3, 3 and null give the single host 3.
        List<Long> hostIds = Beans.clusterDaoManager().nullSafeGetCluster(clusterId).getServers().stream()
                .filter(ObServerEntity::isNotDeleted).map(ObServerEntity::getHostId).filter(Objects::nonNull)
                .distinct().toList();
        // The one request object is reused for every host.
        UpdateAgentConfigRequest request = UpdateAgentConfigRequest.builder().configItems(items).replaceAll(false).build();
        // Hosts are updated one by one. A failure on one host stops the loop, leaving earlier
        // hosts updated and later ones untouched.
        for (Long hostId : hostIds) {
            Beans.remoteExecutorFactory().createAgentExecutor(hostId).updateAgentConfig(request);
            log.info("updated {} agent config items on host {} of cluster {}", items.size(), hostId, clusterId);
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {
    }
}
