package com.veldevel.ocp.obops.util;

import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.core.util.LocalityUtils;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.model.TenantZone;
import com.veldevel.ocp.obops.tenant.model.Unit;
import com.veldevel.ocp.obops.tenant.param.CreateTenantParam;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class TenantUtils {

    private TenantUtils() {}

    /**
     * One entry per zone of the tenant, in the given order: its replica type from the locality,
     * the resource pool covering the zone, the units in the zone and the zone's data disk quota.
     */
    public static List<TenantZone> buildTenantZoneList(List<String> zones, String locality, List<ResourcePool> pools,
            List<Unit> units, Map<String, Long> dataDiskQuotaByZone) {
        Map<String, ReplicaType> replicaTypes = LocalityUtils.buildZoneReplicaTypeMap(locality);
        List<TenantZone> result = new ArrayList<>();
        for (String zone : zones == null ? List.<String>of() : zones) {
            TenantZone tenantZone = new TenantZone();
            tenantZone.setName(zone);
            tenantZone.setReplicaType(replicaTypes.get(zone));
            tenantZone.setResourcePool(pools == null ? null : pools.stream()
                    .filter(p -> p.getZoneList() != null && p.getZoneList().contains(zone)).findFirst().orElse(null));
            tenantZone.setUnits(units == null ? new ArrayList<>() : units.stream()
                    .filter(u -> zone.equals(u.getZoneName())).collect(Collectors.toList()));
            tenantZone.setDataDiskQuota(dataDiskQuotaByZone == null ? null : dataDiskQuotaByZone.get(zone));
            result.add(tenantZone);
        }
        return result;
    }

    /** The locality of the zones, e.g. "FULL{1}@z1, READONLY{1}@z2"; a zone without type is FULL. */
    public static String buildLocality(List<CreateTenantParam.ZoneParam> zones) {
        return zones.stream()
                .map(z -> (z.getReplicaType() == null ? ReplicaType.FULL : z.getReplicaType()).getValue() + "{1}@" + z.getName())
                .collect(Collectors.joining(", "));
    }
}
