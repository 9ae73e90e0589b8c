/*
 * Reads use the system operator of the tenant's cluster, while creating unit configs and shrinking
 * pools use the user operator. listResourcePool groups a tenant's units by pool id and sizes each
 * pool from the config named by its first unit. createUnitConfig first runs validateUnitSpec on
 * the metadb unit spec and then builds the config from that spec. deleteUnitById turns a list of
 * unit ids into a unit-count change of a single pool in one zone.
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObUnitSpecEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObUnitSpecRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.model.Unit;
import com.veldevel.ocp.obops.tenant.param.CreateResourcePoolParam;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ListUnitInput;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Pools and units are read from the cluster's units (each unit names its pool and unit config);
 * the sizes come from the unit configs.
 */
@Slf4j
@Service
public class ResourcePoolServiceImpl implements ResourcePoolService {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    @Autowired
    private ObUnitSpecRepository obUnitSpecRepository;

    @Autowired
    private TenantOperationProperties tenantOperationProperties;

    @Override
    public List<ResourcePool> listResourcePool(Long tenantId) {
        return listResourcePool(tenantDaoManager.nullSafeGetTenant(tenantId));
    }

    @Override
    public List<ResourcePool> listResourcePool(ObTenantEntity tenant) {
        // Units are filtered by the tenant's id inside the cluster, not by its metadb id.
        ResourceOperator operator = systemObOperatorFactory.createResourceOperator(tenant.getClusterId());
        List<ObUnit> units = operator.listUnit(ListUnitInput.builder().tenantId(tenant.getObTenantId()).build());
        // Duplicate config names keep the first config.
        Map<String, ObUnitConfig> configs = operator.listUnitConfigs().stream()
                .collect(Collectors.toMap(ObUnitConfig::getName, Function.identity(), (a, b) -> a));
        // The LinkedHashMap keeps pools in the order their first unit appears, and every group has
        // at least one unit, so get(0) below always succeeds.
        Map<Long, List<ObUnit>> byPool = units.stream()
                .collect(Collectors.groupingBy(ObUnit::getResourcePoolId, LinkedHashMap::new, Collectors.toList()));
        List<ResourcePool> pools = new ArrayList<>();
        byPool.forEach((poolId, poolUnits) -> {
            // Pool name and config name are taken from the group's first unit.
            ObUnit first = poolUnits.get(0);
            List<String> zones = poolUnits.stream().map(ObUnit::getZone).distinct().collect(Collectors.toList());
            // An unknown config gives an empty ObUnitConfig, so the pool's sizes are left null.
            ObUnitConfig config = configs.getOrDefault(first.getUnitConfigName(), new ObUnitConfig());
            // The division is integer division: 6 units over 3 zones gives 2, and 5 units over 2
            // zones gives 2.
            pools.add(ResourcePool.builder().id(poolId).name(first.getResourcePoolName()).zoneList(zones)
                    // the unit count of a pool is per zone
                    .unitCount((long) poolUnits.size() / zones.size()).unitConfigName(first.getUnitConfigName())
                    .maxCpu(config.getMaxCpu()).minCpu(config.getMinCpu()).memorySize(config.getMemorySize())
                    .logDiskSize(config.getLogDiskSize()).build());
        });
        return pools;
    }

    @Override
    public List<Unit> listUnit(Long tenantId) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        return systemObOperatorFactory.createResourceOperator(tenant.getClusterId())
                .listUnit(ListUnitInput.builder().tenantId(tenant.getObTenantId()).build())
                .stream().map(ResourcePoolServiceImpl::toUnit).collect(Collectors.toList());
    }

    /** Units that belong to a tenant; units of pools not granted to any tenant are left out. */
    @Override
    public List<Unit> listUnit(Long clusterId, String zoneName, String serverIp) {
        // Units whose tenant id is null belong to pools not granted to a tenant and are dropped.
        return systemObOperatorFactory.createResourceOperator(clusterId)
                .listUnit(ListUnitInput.builder().zone(zoneName).svrIp(serverIp).build())
                .stream().filter(unit -> unit.getTenantId() != null)
                .map(ResourcePoolServiceImpl::toUnit).collect(Collectors.toList());
    }

    @Override
    public void validateUnitSpec(Long clusterId, String unitSpecName) {
        // An unknown spec name throws NotFoundException.
        ObUnitSpecEntity spec = getUnitSpec(unitSpecName);
        // Max cpu and max memory must be present before the checks below, which compare against
        // them and would otherwise fail on unboxing.
        ExceptionUtils.illegalArgs(spec.getMaxCpu() != null && spec.getMaxMemorySize() != null,
                "unit spec " + unitSpecName + " has no cpu or memory size");
        // A min value is optional; when given, it may equal the max but not exceed it.
        ExceptionUtils.illegalArgs(spec.getMinCpu() == null || spec.getMinCpu() <= spec.getMaxCpu(),
                "min cpu of unit spec " + unitSpecName + " exceeds its max cpu");
        ExceptionUtils.illegalArgs(spec.getMinMemorySize() == null || spec.getMinMemorySize() <= spec.getMaxMemorySize(),
                "min memory of unit spec " + unitSpecName + " exceeds its max memory");
        // units under one cpu are refused unless small units are allowed
        ExceptionUtils.illegalArgs(tenantOperationProperties.isAllowSmallUnit() || spec.getMaxCpu() >= 1,
                "unit spec " + unitSpecName + " is smaller than one cpu");
    }

    @Override
    public ObUnitConfig createUnitConfig(Long clusterId, CreateResourcePoolParam param) {
        // Validation runs before anything is created, so a bad spec leaves the cluster unchanged.
        validateUnitSpec(clusterId, param.getUnitSpecName());
        ObUnitSpecEntity spec = getUnitSpec(param.getUnitSpecName());
        // An 8-hex-character random suffix keeps repeated creations for the same tenant and zone
        // from clashing, e.g. "config_t1_z1_" followed by the suffix.
        String suffix = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        String name = "config_" + param.getTenantName() + "_" + param.getZoneName() + "_" + suffix;
        // A missing min cpu falls back to max cpu; memory comes from the spec's max memory and
        // data disk from its quota.
        ObUnitConfig config = ObUnitConfig.builder().name(name).maxCpu(spec.getMaxCpu())
                .minCpu(spec.getMinCpu() == null ? spec.getMaxCpu() : spec.getMinCpu())
                .memorySize(spec.getMaxMemorySize()).dataDiskSize(spec.getDataDiskQuota()).build();
        ResourceOperator operator = userObOperatorFactory.createResourceOperator(clusterId);
        operator.createUnitConfig(config);
        log.info("Created unit config {} of spec {}", name, param.getUnitSpecName());
        // The config is re-read so the caller gets the cluster's stored version; if it cannot be
        // found, the locally built one is returned.
        return operator.listUnitConfigs().stream().filter(c -> name.equals(c.getName())).findFirst().orElse(config);
    }

    /**
     * Removes the units from the tenant's pool in the zone by shrinking that pool's unit count.
     */
    @Override
    public void deleteUnitById(Long tenantId, String zoneName, List<Long> unitIds) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        ResourceOperator operator = userObOperatorFactory.createResourceOperator(tenant.getClusterId());
        List<ObUnit> zoneUnits = operator.listUnit(
                ListUnitInput.builder().tenantId(tenant.getObTenantId()).zone(zoneName).build());
        // Only ids found among the tenant's units in this zone are kept.
        List<ObUnit> deleted = zoneUnits.stream().filter(u -> unitIds.contains(u.getUnitId()))
                .collect(Collectors.toList());
        // Every id must match exactly one unit; an unknown id, or the same id given twice (e.g.
        // [5, 5] matches one unit against two ids), fails here.
        ExceptionUtils.illegalArgs(deleted.size() == unitIds.size(),
                "units " + unitIds + " are not all units of tenant " + tenant.getName() + " in zone " + zoneName);
        // An empty id list passes the check above and changes nothing.
        if (deleted.isEmpty()) {
            return;
        }
        String poolName = deleted.get(0).getResourcePoolName();
        ExceptionUtils.illegalArgs(deleted.stream().allMatch(u -> Objects.equals(poolName, u.getResourcePoolName())),
                "units " + unitIds + " belong to several resource pools");
        // The new count is the pool's units in this zone minus the deleted ones, e.g. 3 - 1 = 2;
        // the ids are passed along with it so exactly those units are removed.
        long remaining = zoneUnits.stream().filter(u -> poolName.equals(u.getResourcePoolName())).count()
                - deleted.size();
        log.info("Shrink resource pool {} to {} units, deleting units {}", poolName, remaining, unitIds);
        operator.alterResourcePoolUnitNum(poolName, remaining, unitIds);
    }

    private ObUnitSpecEntity getUnitSpec(String name) {
        return obUnitSpecRepository.findByName(name).orElseThrow(
                () -> new NotFoundException(ErrorCodes.OB_TENANT_UNIT_SPEC_NAME_NOT_FOUND, name));
    }

    private static Unit toUnit(ObUnit unit) {
        return Unit.builder().id(unit.getUnitId()).obTenantId(unit.getTenantId()).tenantName(unit.getTenantName())
                .resourcePoolId(unit.getResourcePoolId()).zoneName(unit.getZone()).serverIp(unit.getSvrIp())
                .serverPort(unit.getSvrPort()).status(unit.getStatus()).build();
    }
}
