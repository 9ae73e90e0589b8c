package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.cluster.model.ObServerKey;
import com.veldevel.ocp.obsdk.operator.resource.model.ListUnitInput;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;

import java.util.List;

/**
 * Unit configs, resource pools and units of one cluster.
 */
public interface ResourceOperator {

    List<ObUnit> listUnit(ListUnitInput input);

    List<ObUnit> listUnitByZone(String zoneName);

    /** Units that belong to no tenant. */
    List<ObUnit> listUnusedUnit();

    /** The servers holding units of the tenant. */
    List<ObServerKey> listTenantUnitServers(Long obTenantId);

    void deleteTenantUnitGroup(Long obTenantId, String tenantName, List<Long> unitGroupIds);

    void deleteResourcePool(String resourcePoolName);

    void deleteUnitConfig(String unitConfigName);

    List<ObUnitConfig> listUnitConfigs();

    /** Creates the unit config (by name; the id is assigned by the cluster). */
    void createUnitConfig(ObUnitConfig unitConfig);

    /** Sets the pool's unit count per zone; when it shrinks, the given units are the ones removed. */
    void alterResourcePoolUnitNum(String resourcePoolName, Long unitNum, List<Long> deleteUnitIds);

    /** Creates a resource pool of unitCount units of the unit config in the zone. */
    void createResourcePool(String resourcePoolName, String unitConfigName, Long unitCount, String zoneName);
}
