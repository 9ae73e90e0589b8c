package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.model.Unit;
import com.veldevel.ocp.obops.tenant.param.CreateResourcePoolParam;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;
import java.util.List;

/**
 * Resource pools, units and unit configs of tenants, read from and written to the sys tenant.
 */
public interface ResourcePoolService {

    List<ResourcePool> listResourcePool(Long tenantId);

    List<ResourcePool> listResourcePool(ObTenantEntity tenant);

    List<Unit> listUnit(Long tenantId);

    /** Units of a cluster; a null zone or server ip means no filter on it. */
    List<Unit> listUnit(Long clusterId, String zoneName, String serverIp);

    /** Throws when the unit spec is unknown or does not fit the cluster's servers. */
    void validateUnitSpec(Long clusterId, String unitSpecName);

    /** Creates a unit config named after the tenant with a random "_suffix". */
    ObUnitConfig createUnitConfig(Long clusterId, CreateResourcePoolParam param);

    void deleteUnitById(Long tenantId, String zoneName, List<Long> unitIds);
}
