/*
 * Reads the standby creation parameters from the context JSON and maps each zone's name to the
 * unit spec of its resource pool. It then passes that map and the tenant id to the disk quota
 * service. The tenant id falls back to the branch element of TENANT_IDS.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantDataDiskQuotaService;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.param.CreateTenantParam;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Records the data disk quota of the new tenant (TENANT_ID) per zone from the unit specs of
 * CREATE_STANDBY_TENANT_PARAM_JSON.
 */
@Slf4j
public class SyncTenantDataDiskQuotaTask implements Subtask {

    @Override
    public String getName() {
        return "Sync tenant data disk quota";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        CreateStandbyTenantParam param = TenantTaskUtils.createStandbyParam(ctx);
        // A LinkedHashMap keeps the zones in parameter order. A zone name listed twice keeps the
        // later spec: z1→A then z1→B leaves {z1: B}.
        Map<String, String> zoneToUnitSpec = new LinkedHashMap<>();
        for (CreateTenantParam.ZoneParam zone : param.getZones()) {
            zoneToUnitSpec.put(zone.getName(), zone.getResourcePool().getUnitSpecName());
        }
        BeanUtils.getBean(TenantDataDiskQuotaService.class).syncZones(TenantTaskUtils.tenantId(ctx), zoneToUnitSpec);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
