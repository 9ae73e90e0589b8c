/*
 * Walks the zones of the standby create param. For each zone it asks the resource pool service for
 * a unit config, then creates a pool from it through the cluster's resource operator. If creating
 * the pool throws, that zone's config is deleted before the error is rethrown. rollback reads the
 * recorded list, drops each pool and then its config, and clears the key.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.executor.internal.util.JsonUtils;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.CreateResourcePoolParam;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.param.CreateTenantParam;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Creates one unit config and one resource pool per zone of CREATE_STANDBY_TENANT_PARAM_JSON and
 * records the pools in RESOURCE_POOL_LIST_JSON (after each one, so rollback finds what was made).
 * Rollback drops the recorded pools and their unit configs.
 */
@Slf4j
public class CreateResourcePoolTask implements Subtask {

    @Override
    public String getName() {
        return "Create resource pool";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ctx.getLong(ContextKey.CLUSTER_ID);
        CreateStandbyTenantParam param = TenantTaskUtils.createStandbyParam(ctx);
        // One operator serves the whole loop, and all pools go to the CLUSTER_ID cluster.
        ResourceOperator resourceOperator = Beans.userObOperatorFactory().createResourceOperator(clusterId);
        List<ResourcePool> pools = new ArrayList<>();
        for (CreateTenantParam.ZoneParam zone : param.getZones()) {
            ObUnitConfig unitConfig = Beans.resourcePoolService().createUnitConfig(clusterId,
                    CreateResourcePoolParam.builder().tenantName(param.getName())
                            .unitSpecName(zone.getResourcePool().getUnitSpecName()).zoneName(zone.getName()).build());
            // Example: tenant "sb1" in zone "z1" gives pool "sb1_pool_z1".
            String poolName = String.format("%s_pool_%s", param.getName(), zone.getName());
            Long unitCount = zone.getResourcePool().getUnitCount();
            try {
                resourceOperator.createResourcePool(poolName, unitConfig.getName(), unitCount, zone.getName());
            } catch (RuntimeException e) {
                // The failing zone's config is not in the recorded list yet, so rollback would
                // never see it. This delete is its only cleanup.
                resourceOperator.deleteUnitConfig(unitConfig.getName());
                throw e;
            }
            pools.add(ResourcePool.builder().name(poolName).zoneList(Collections.singletonList(zone.getName()))
                    .unitCount(unitCount).unitConfigName(unitConfig.getName()).build());
            // The whole list is rewritten on every pass. After two of three zones, the key holds
            // exactly those two pools.
            ctx.put(ContextKey.RESOURCE_POOL_LIST_JSON, JsonUtils.toJsonString(pools));
            log.info("Created resource pool {} of {} units of {} in zone {}", poolName, unitCount,
                    unitConfig.getName(), zone.getName());
        }
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        String json = ctx.get(ContextKey.RESOURCE_POOL_LIST_JSON);
        // Null means run never finished a single pool, so there is nothing to drop.
        if (json == null) {
            return ctx;
        }
        ResourceOperator resourceOperator = Beans.userObOperatorFactory()
                .createResourceOperator(ctx.getLong(ContextKey.CLUSTER_ID));
        for (ResourcePool pool : JsonUtils.fromJsonList(json, ResourcePool.class)) {
            // Each pool is dropped before the unit config recorded with it.
            resourceOperator.deleteResourcePool(pool.getName());
            resourceOperator.deleteUnitConfig(pool.getUnitConfigName());
            log.warn("Dropped resource pool {} and unit config {}", pool.getName(), pool.getUnitConfigName());
        }
        // Clearing the key makes a second rollback stop at the null check instead of dropping the
        // same pools again.
        ctx.put(ContextKey.RESOURCE_POOL_LIST_JSON, (Object) null);
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
