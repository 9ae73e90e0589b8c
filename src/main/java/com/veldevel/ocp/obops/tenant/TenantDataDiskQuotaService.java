package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import java.util.Collection;
import java.util.Map;

public interface TenantDataDiskQuotaService {

    boolean isApplicable(ObClusterEntity cluster);

    Map<String, Long> listQuotaByZone(Long tenantId);

    void deleteByTenantId(Long tenantId);

    void deleteByTenantIds(Collection<Long> tenantIds);

    /** Records the data disk quota of the zones' unit specs for the tenant. */
    void syncZones(Long tenantId, Map<String, String> zoneToUnitSpecName);
}
