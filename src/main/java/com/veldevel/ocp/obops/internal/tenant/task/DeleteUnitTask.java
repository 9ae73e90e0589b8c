/*
 * Subtask that deletes chosen units of a tenant within one zone. run parses UNIT_IDS, CLUSTER_ID
 * and TENANT_ID from the Context and delegates the deletion to ResourcePoolService.deleteUnitById.
 * When multi-cluster mode is on, it then reloads the tenant and refreshes its unit info through
 * the multi-cluster adapter; rollback and cancel do nothing.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteUnitTask implements Subtask {

    @Override
    public String getName() {
        return "Delete unit by id";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public Context run(Context c) {
        // Unit ids arrive as strings in the Context; each is parsed to Long, so one malformed id
        // aborts the task with NumberFormatException.
        List<Long> unitIds = c.getList(ContextKey.UNIT_IDS).stream().map(Long::parseLong).collect(Collectors.toList());
        String clusterIdStr = c.get(ContextKey.CLUSTER_ID);
        String tenantIdStr = c.get(ContextKey.TENANT_ID);
        String zoneName = c.get(ContextKey.ZONE_NAME);

        Long tenantId = Long.parseLong(tenantIdStr);
        Long clusterId = Long.parseLong(clusterIdStr);

        log.info("Start to delete units by id, clusterId={}, tenantId={}, zoneName={}, unitIds={}",
            clusterId, tenantId, zoneName, unitIds);
        ResourcePoolService resourcePoolService = BeanUtils.getBean(ResourcePoolService.class);
        // clusterId is only logged here; the service locates the units from the metadb tenant id,
        // the zone name and the unit ids.
        resourcePoolService.deleteUnitById(tenantId, zoneName, unitIds);

        // update unit info by tenant.
        if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
            Beans.mcObTenantOperationAdapter().updateUnitInfo(tenant);
        }

        log.info("Delete units task finished");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() { }
}
