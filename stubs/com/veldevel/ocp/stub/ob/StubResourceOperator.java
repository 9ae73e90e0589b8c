// Stand-in for the managed ob cluster: unit configs, resource pools and units of one in-memory
// cluster. Units are placed on distinct active servers of their zone; shrinking a pool or dropping
// a tenant's unit group marks the units DELETING until the root service job removes them.
package com.veldevel.ocp.stub.ob;

import com.veldevel.ocp.obsdk.enums.RootServiceJobType;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServerKey;
import com.veldevel.ocp.obsdk.operator.resource.model.ListUnitInput;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class StubResourceOperator implements ResourceOperator {

    private final StubObCluster c;

    StubResourceOperator(StubObCluster c) {
        this.c = c;
    }

    @Override
    public List<ObUnit> listUnit(ListUnitInput input) {
        return units(u -> (input.getZone() == null || input.getZone().equals(u.getZone()))
                && (input.getSvrIp() == null || input.getSvrIp().equals(u.getSvrIp()))
                && (input.getTenantId() == null || input.getTenantId().equals(u.getTenantId())));
    }

    @Override
    public List<ObUnit> listUnitByZone(String zoneName) {
        return units(u -> zoneName.equals(u.getZone()));
    }

    @Override
    public List<ObUnit> listUnusedUnit() {
        return units(u -> u.getTenantId() == null);
    }

    private List<ObUnit> units(Predicate<ObUnit> filter) {
        return c.call(() -> c.units.stream().map(this::toObUnit).filter(filter).collect(Collectors.toList()));
    }

    private ObUnit toObUnit(StubObCluster.Unit u) {
        StubObCluster.Pool pool = c.pool(u.poolId);
        StubObTenant t = pool.tenant == null ? null : c.tenants.get(pool.tenant);
        return ObUnit.builder().unitId(u.id).unitGroupId(u.groupId).resourcePoolId(pool.id).resourcePoolName(pool.name)
                .tenantId(t == null ? null : t.id).tenantName(pool.tenant).zone(u.server.zone).svrIp(u.server.ip)
                .svrPort(u.server.port).unitConfigName(pool.configName).status(u.status).build();
    }

    @Override
    public List<ObServerKey> listTenantUnitServers(Long obTenantId) {
        return c.call(() -> c.tenant(obTenantId).unitServers().stream().map(s -> new ObServerKey(s.ip, s.port))
                .collect(Collectors.toList()));
    }

    /** ALTER RESOURCE TENANT ... DELETE UNIT_GROUP: the groups' units go away with the job. */
    @Override
    public void deleteTenantUnitGroup(Long obTenantId, String tenantName, List<Long> unitGroupIds) {
        c.run(() -> {
            StubObTenant t = c.tenant(tenantName);
            List<StubObCluster.Unit> all = c.unitsOf(t);
            List<StubObCluster.Unit> doomed = all.stream().filter(u -> unitGroupIds.contains(u.groupId))
                    .collect(Collectors.toList());
            if (doomed.isEmpty()) {
                throw StubObCluster.error(4179, "tenant '%s' has no unit group of %s", tenantName, unitGroupIds);
            }
            if (all.stream().map(u -> u.groupId).distinct().count() <= unitGroupIds.size()) {
                throw StubObCluster.error(4179, "deleting all unit groups of tenant '%s' not allowed", tenantName);
            }
            removeUnits(t, doomed, RootServiceJobType.ALTER_RESOURCE_TENANT_UNIT_NUM);
        });
    }

    private void removeUnits(StubObTenant t, List<StubObCluster.Unit> doomed, RootServiceJobType type) {
        doomed.forEach(u -> u.status = StubObCluster.DELETING);
        Runnable done = () -> {
            c.units.removeAll(doomed);
            if (t != null) {
                // log stream 1000 + n belongs to the n-th unit group: the ones of groups gone are dropped
                long groupsLeft = c.unitsOf(t).stream().map(u -> u.groupId).distinct().count();
                t.logStreams.keySet().removeIf(ls -> ls > 1000 + groupsLeft);
                t.refreshAlive();
            }
        };
        if (t == null) {
            done.run();
        } else {
            c.startJob(t.id, type, done);
        }
    }

    @Override
    public void deleteResourcePool(String resourcePoolName) {
        c.run(() -> {
            StubObCluster.Pool pool = c.pool(resourcePoolName);
            if (pool.tenant != null) {
                throw StubObCluster.error(4614, "resource pool '%s' is used by tenant '%s'", pool.name, pool.tenant);
            }
            c.units.removeIf(u -> u.poolId == pool.id);
            c.pools.remove(pool);
        });
    }

    @Override
    public void deleteUnitConfig(String unitConfigName) {
        c.run(() -> {
            StubObCluster.UnitConfig config = c.unitConfig(unitConfigName);
            if (c.pools.stream().anyMatch(p -> p.configName.equals(unitConfigName))) {
                throw StubObCluster.error(4614, "unit config '%s' is used by a resource pool", unitConfigName);
            }
            c.unitConfigs.remove(config);
        });
    }

    @Override
    public List<ObUnitConfig> listUnitConfigs() {
        return c.call(() -> c.unitConfigs.stream().map(u -> ObUnitConfig.builder().unitConfigId(u.id).name(u.name)
                .maxCpu(u.maxCpu).minCpu(u.minCpu).memorySize(u.memorySize).logDiskSize(u.logDiskSize)
                .dataDiskSize(u.dataDiskSize).maxIops(u.maxIops).minIops(u.minIops).build())
                .collect(Collectors.toList()));
    }

    @Override
    public void createUnitConfig(ObUnitConfig unitConfig) {
        c.run(() -> {
            if (c.unitConfigs.stream().anyMatch(u -> u.name.equals(unitConfig.getName()))) {
                throw StubObCluster.error(4612, "unit config '%s' already exists", unitConfig.getName());
            }
            if (unitConfig.getMaxCpu() == null || unitConfig.getMemorySize() == null) {
                throw StubObCluster.error(4179, "unit config '%s' needs max_cpu and memory_size", unitConfig.getName());
            }
            StubObCluster.UnitConfig u = new StubObCluster.UnitConfig();
            u.id = c.nextId();
            u.name = unitConfig.getName();
            u.maxCpu = unitConfig.getMaxCpu();
            u.minCpu = unitConfig.getMinCpu() == null ? u.maxCpu : unitConfig.getMinCpu();
            u.memorySize = unitConfig.getMemorySize();
            u.logDiskSize = unitConfig.getLogDiskSize() == null ? u.memorySize * 3 : unitConfig.getLogDiskSize();
            u.dataDiskSize = unitConfig.getDataDiskSize();
            u.maxIops = unitConfig.getMaxIops() == null ? Long.MAX_VALUE : unitConfig.getMaxIops();
            u.minIops = unitConfig.getMinIops() == null ? u.maxIops : unitConfig.getMinIops();
            c.unitConfigs.add(u);
        });
    }

    @Override
    public void alterResourcePoolUnitNum(String resourcePoolName, Long unitNum, List<Long> deleteUnitIds) {
        c.run(() -> {
            StubObCluster.Pool pool = c.pool(resourcePoolName);
            List<StubObCluster.Unit> poolUnits = c.units.stream()
                    .filter(u -> u.poolId == pool.id && !StubObCluster.DELETING.equals(u.status))
                    .collect(Collectors.toList());
            List<String> zones = poolUnits.stream().map(u -> u.server.zone).distinct().collect(Collectors.toList());
            long current = zones.isEmpty() ? 0 : poolUnits.size() / zones.size();
            StubObTenant t = pool.tenant == null ? null : c.tenants.get(pool.tenant);
            if (unitNum > current) {
                zones.forEach(z -> c.placeUnits(pool, z, unitNum));
                if (t != null) {
                    c.assignUnitGroups(t);
                    c.startJob(t.id, RootServiceJobType.ALTER_RESOURCE_TENANT_UNIT_NUM, null);
                }
            } else if (unitNum < current) {
                List<Long> ids = deleteUnitIds == null ? List.of() : deleteUnitIds;
                List<StubObCluster.Unit> doomed = poolUnits.stream().filter(u -> ids.contains(u.id))
                        .collect(Collectors.toList());
                if (doomed.size() != (current - unitNum) * zones.size()) {
                    throw StubObCluster.error(4179, "shrinking pool '%s' to %d needs %d units to delete, got %s",
                            pool.name, unitNum, (current - unitNum) * zones.size(), ids);
                }
                removeUnits(t, doomed, RootServiceJobType.SHRINK_RESOURCE_POOL_UNIT_NUM);
            }
        });
    }

    @Override
    public void createResourcePool(String resourcePoolName, String unitConfigName, Long unitCount, String zoneName) {
        c.run(() -> {
            if (c.pools.stream().anyMatch(p -> Objects.equals(p.name, resourcePoolName))) {
                throw StubObCluster.error(4616, "resource pool '%s' already exists", resourcePoolName);
            }
            c.unitConfig(unitConfigName);
            StubObCluster.Pool pool = new StubObCluster.Pool(c.nextId(), resourcePoolName, unitConfigName);
            c.pools.add(pool);
            try {
                c.placeUnits(pool, zoneName, unitCount == null ? 1 : unitCount);
            } catch (RuntimeException e) {
                c.pools.remove(pool);
                throw e;
            }
        });
    }
}
