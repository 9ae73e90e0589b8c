/*
 * Submits a separate asynchronous task that adds replicas to one tenant and returns without
 * waiting for it. The tenant is found by cluster id and tenant name from the context. The replica
 * parameters are read from a JSON list in the context and narrowed to entries naming that tenant.
 * Rollback is prohibited and does nothing, because the submitted task runs on its own.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.internal.util.JsonUtils;
import com.veldevel.ocp.obops.tenant.param.AddReplicaParam;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SubmitAddTenantReplicaTask implements Subtask {

    @Override
    public String getName() {
        return "Submit add tenant replica task";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context c) {
        // The cluster id is stored as a string in the context and parsed here, so a missing or
        // non-numeric value fails the task.
        Long clusterId = Long.valueOf(c.get(ContextKey.CLUSTER_ID));
        String operatingTenant = ContextUtils.getTenantName(c);
        // Fails if no tenant with this name exists in the cluster. The entity supplies the
        // metadata id the replica service needs.
        ObTenantEntity tenantEntity = Beans.tenantDaoManager().nullSafeGetTenant(clusterId, operatingTenant);
        // With no JSON in the context the list is empty, and a task is still submitted with no
        // replicas. If the JSON holds entries for tenants A and B and this flow handles A, only
        // A's entries are passed on.
        List<AddReplicaParam> addReplicaParamList =
                Optional.ofNullable(c.get(ContextKey.ADD_REPLICA_PARAMS_JSON))
                        .map(json -> JsonUtils.fromJsonList(json, AddReplicaParam.class))
                        .orElse(Collections.emptyList())
                        .stream()
                        // only add replicas for the tenant handled by this execution flow
                        .filter(param -> param.getTenantName().equals(operatingTenant))
                        .collect(Collectors.toList());
        // This call only submits the work. Whether the replicas are really added is tracked by the
        // returned task instance, whose id is logged.
        TaskInstance taskInstance = Beans.tenantReplicaService().addReplicaAsync(tenantEntity.getId(), addReplicaParamList);
        log.info("Submit a task for tenant {} to add replicas, task id is {}", tenantEntity.getName(), taskInstance.getId());
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {

    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

}
