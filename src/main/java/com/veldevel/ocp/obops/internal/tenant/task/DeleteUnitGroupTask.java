/*
 * Subtask that removes a tenant's unit groups from an OceanBase cluster. run reads the tenant
 * name, cluster id, metadb tenant id, OB tenant id and unit group ids from the task Context, then
 * asks the cluster's ResourceOperator to delete the groups. In multi-cluster mode it then pushes
 * the tenant's refreshed unit info through the multi-cluster adapter. Rollback and cancel do
 * nothing, and the Context is returned unchanged.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class DeleteUnitGroupTask implements Subtask {

    @Override
    public String getName() {
        return "Delete unit group";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public Context run(Context c) {
        String tenantName = c.get(ContextKey.TENANT_NAME);
        String clusterIdStr = c.get(ContextKey.CLUSTER_ID);
        String tenantIdStr = c.get(ContextKey.TENANT_ID);
        String obTenantIdStr = c.get(ContextKey.OB_TENANT_ID);
        // Each entry in UNIT_GROUP_IDS is held as a string and parsed to Long here, so one
        // non-numeric entry fails with NumberFormatException before any deletion happens.
        List<Long> unitGroupIds = c.getList(ContextKey.UNIT_GROUP_IDS).stream().map(Long::parseLong).collect(
            Collectors.toList());
        Validate.notNull(tenantName, "tenantName cannot be null");
        Validate.notNull(unitGroupIds, "unitGroupIds cannot be null");

        // The ids are parsed from strings; a missing or non-numeric value makes Long.parseLong
        // throw NumberFormatException, so the task fails before it touches the cluster.
        Long tenantId = Long.parseLong(tenantIdStr);
        Long clusterId = Long.parseLong(clusterIdStr);
        Long obTenantId = Long.parseLong(obTenantIdStr);

        log.info("Start to delete unit groups, clusterId={}, tenantName={}, unitGroupIds={}",
            clusterId, tenantName, unitGroupIds);

        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ObOperator obOperator = userObOperatorFactory.createObOperator(clusterId);
        ResourceOperator resource = obOperator.resource();
        // obTenantId is the tenant's id inside the cluster and is what the delete call uses;
        // tenantId, the metadb id, is used only for the multi-cluster refresh below.
        resource.deleteTenantUnitGroup(obTenantId, tenantName, unitGroupIds);

        log.info("Delete units groups task finished");

        // update unit info by tenant.
        if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            // This runs only after the deletion call has returned, so the multi-cluster copy is
            // refreshed from the post-deletion state; nullSafeGetTenant resolves the metadb tenant
            // by tenantId.
            ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
            Beans.mcObTenantOperationAdapter().updateUnitInfo(tenant);
        }

        return c;
    }

    @Override
    public Context rollback(Context c) {
        // Deleted unit groups are not recreated; rollback just hands the Context back.
        return c;
    }

    @Override
    public void cancel() { }

}
