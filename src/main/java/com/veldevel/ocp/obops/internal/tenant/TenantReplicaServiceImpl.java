/*
 * Checks an add-replica request against the tenant's metadb row and submits one task whose
 * subtasks each add one zone. All checks run before submission, so one bad entry rejects the whole
 * request and no task is created. The parameters reach the subtasks as JSON in the context, and
 * each subtask picks its own entry by zone name.
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.internal.tenant.replica.AddTenantReplicaTask;
import com.veldevel.ocp.obops.internal.tenant.replica.TenantReplicaTypeChecker;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantReplicaService;
import com.veldevel.ocp.obops.tenant.param.AddReplicaParam;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TenantReplicaServiceImpl implements TenantReplicaService {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private ResourcePoolService resourcePoolService;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /**
     * One replica per zone; the zones are added one after another, since a tenant takes one
     * locality change at a time.
     */
    @Override
    public TaskInstance addReplicaAsync(Long tenantId, List<AddReplicaParam> params) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        TenantReplicaTypeChecker replicaTypeChecker = new TenantReplicaTypeChecker(tenant.getObCluster().getObVersion());
        List<String> zones = params.stream().map(AddReplicaParam::getZoneName).collect(Collectors.toList());
        // Zone names must be distinct, non-null and not found in the tenant's zone list. For
        // example, [z2, z2], or a zone the tenant already has, fails with OB_TENANT_ZONE_INVALID.
        ExceptionUtils.illegalArgs(zones.stream().distinct().count() == zones.size()
                        && zones.stream().noneMatch(zone -> zone == null || tenant.getZoneList().contains(zone)),
                ErrorCodes.OB_TENANT_ZONE_INVALID, tenant.getClusterId(), tenant.getName());
        for (AddReplicaParam param : params) {
            ExceptionUtils.illegalArgs(param.getReplicaType() != null, "replica type of zone " + param.getZoneName());
            // The replica type must pass the checker built from the cluster's OB version.
            replicaTypeChecker.check(param.getReplicaType());
            // Each entry needs a resource pool with a positive unit count, and its unit spec must
            // pass the resource pool service's check for this cluster.
            ExceptionUtils.illegalArgs(param.getResourcePool() != null && param.getResourcePool().getUnitCount() != null
                    && param.getResourcePool().getUnitCount() > 0, ErrorCodes.OB_TENANT_UNIT_COUNT_NOT_VALID);
            resourcePoolService.validateUnitSpec(tenant.getClusterId(), param.getResourcePool().getUnitSpecName());
        }
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, tenant.getClusterId());
        context.put(ContextKey.TENANT_ID, tenant.getId());
        context.put(ContextKey.TENANT_NAME, tenant.getName());
        context.putList(ContextKey.ZONE_NAMES, zones);
        context.put(ContextKey.ADD_REPLICA_PARAMS_JSON, JsonUtils.toJsonString(params));
        // Setting concurrency to 1 makes the per-zone subtasks run one after another instead of in
        // parallel.
        Argument argument = new Argument(context);
        argument.setConcurrency(1);
        // andThen with ZONE_NAMES fans the subtask out over that list, one element per run.
        TaskInstance task = taskInstanceManager.submitManualTask(new TemplateBuilder().name("Add tenant replica")
                .andThen(new AddTenantReplicaTask(), ContextKey.ZONE_NAMES).build(), argument);
        log.info("Submitted task {} adding replicas of zones {} to tenant {}", task.getId(), zones, tenant.getName());
        return task;
    }
}
