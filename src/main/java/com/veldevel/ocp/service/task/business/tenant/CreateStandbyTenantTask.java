/*
 * Gathers the create param, the primary and standby rows, and the pool names recorded by the pool
 * step. It creates the tenant in the cluster only when getTenant finds none by that name. It then
 * stores the cluster's tenant id on the standby row and, in multi-cluster mode, passes the row to
 * the multi-cluster adapter too. The step needs RESOURCE_POOL_LIST_JSON to be filled before it
 * runs.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.executor.internal.util.JsonUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.util.TenantUtils;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Creates the standby tenant directly (no restore) on the resource pools of RESOURCE_POOL_LIST_JSON,
 * fetching log from PRIMARY_TENANT_ID over the network, and records its ob tenant id. Rollback
 * drops the tenant from the cluster.
 */
@Slf4j
public class CreateStandbyTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Create standby tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        CreateStandbyTenantParam param = TenantTaskUtils.createStandbyParam(ctx);
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        ObTenantEntity primary = tenantDaoManager.nullSafeGetTenant(ctx.getLong(ContextKey.PRIMARY_TENANT_ID));
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(ctx.getLong(ContextKey.TENANT_ID));
        // Only the pool names are passed on, in the order they were recorded.
        List<String> pools = JsonUtils.fromJsonList(ctx.get(ContextKey.RESOURCE_POOL_LIST_JSON), ResourcePool.class)
                .stream().map(ResourcePool::getName).collect(Collectors.toList());
        TenantOperator tenantOperator = TenantTaskUtils.userTenantOperator(standby);
        ObTenant obTenant = tenantOperator.getTenant(param.getName());
        // A tenant that already exists under the name is adopted, so a rerun after a later failure
        // does not create it twice. Its id is still saved below.
        if (obTenant == null) {
            log.info("Begin to create standby tenant {} of primary {}", param.getName(), primary.getName());
            obTenant = tenantOperator.createStandbyTenant(param.getName(), param.getPrimaryZone(),
                    TenantUtils.buildLocality(param.getZones()), pools, TenantTaskUtils.networkSource(ctx, primary));
        }
        // The id comes from whichever ObTenant was found or created, so both paths update the row.
        standby.setObTenantId(obTenant.getTenantId());
        tenantDaoManager.saveTenant(standby);
        if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            // Only when multi-cluster mode is on. Otherwise the metadb save above is the only
            // record of the id.
            Beans.mcObTenantOperationAdapter().updateObTenantId(standby);
        }
        log.info("Standby tenant {} created, ob tenant id {}", param.getName(), obTenant.getTenantId());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        ObTenantEntity standby = Beans.tenantDaoManager().nullSafeGetTenant(ctx.getLong(ContextKey.TENANT_ID));
        TenantOperator tenantOperator = TenantTaskUtils.userTenantOperator(standby);
        // Drops only when the tenant is present, so rollback can run again after a partial drop.
        if (tenantOperator.getTenant(standby.getName()) != null) {
            tenantOperator.deleteTenant(standby.getName());
            log.warn("Dropped standby tenant {}", standby.getName());
        }
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
