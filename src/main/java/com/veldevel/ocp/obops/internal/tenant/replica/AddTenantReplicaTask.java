/*
 * run and rollback both start from fresh state: the tenant row from the metadb, then its units and
 * locality read from the cluster through an operator. Each decides what to do from what it finds,
 * not from flags in the context. run's two guards, a unit in the zone and the zone in the
 * locality, mirror rollback: rollback stops as soon as the zone is in the locality, and otherwise
 * undoes only the pool side. Beans are fetched through the Beans helper and BeanUtils, since the
 * task has no injected fields.
 */
package com.veldevel.ocp.obops.internal.tenant.replica;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.LocalityUtils;
import com.veldevel.ocp.obops.internal.tenant.TenantSyncServiceImpl;
import com.veldevel.ocp.obops.tenant.param.AddReplicaParam;
import com.veldevel.ocp.obops.tenant.param.CreateResourcePoolParam;
import com.veldevel.ocp.obsdk.enums.RootServiceJobType;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ListUnitInput;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Adds the replica of one zone (the element of ZONE_NAMES) to the tenant: a resource pool of the
 * requested spec and unit count in the zone, joined to the tenant's pools, then the replica in the
 * locality, waiting until the locality job is over. Steps already done are skipped on a re-run.
 */
@Slf4j
public class AddTenantReplicaTask implements Subtask {

    private static final int WAIT_INTERVAL_SECONDS = 5;
    /**
     * One hour bounds both the subtask's default timeout and the wait for the locality job.
     */
    private static final int TIMEOUT_SECONDS = 3600;

    @Override
    public String getName() {
        return "Add tenant replica";
    }

    @Override
    public int getDefaultTimeout() {
        return TIMEOUT_SECONDS;
    }

    @Override
    public Context run(Context c) {
        String zone = ContextUtils.get(c, ContextKey.ZONE_NAME, ContextKey.ZONE_NAMES);
        // Picks this zone's entry from the JSON list of all params; a zone with no entry throws
        // IllegalStateException.
        AddReplicaParam param = JsonUtils.fromJsonList(c.get(ContextKey.ADD_REPLICA_PARAMS_JSON), AddReplicaParam.class)
                .stream().filter(p -> zone.equals(p.getZoneName())).findFirst()
                .orElseThrow(() -> new IllegalStateException("no replica param of zone " + zone));
        ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(c.getLong(ContextKey.TENANT_ID));
        ObOperator operator = Beans.userObOperatorFactory().createObOperator(tenant.getClusterId());
        List<ObUnit> units = listUnits(operator, tenant);
        // Any unit of the tenant already in the zone skips pool creation, as on a re-run, even if
        // that unit belongs to another pool.
        if (units.stream().noneMatch(u -> zone.equals(u.getZone()))) {
            ObUnitConfig config = Beans.resourcePoolService().createUnitConfig(tenant.getClusterId(),
                    CreateResourcePoolParam.builder().tenantName(tenant.getName()).zoneName(zone)
                            .unitSpecName(param.getResourcePool().getUnitSpecName()).build());
            // The pool name reuses the text after the last underscore of the new unit config's
            // name. Config "unit_t1_z3_a1" for tenant t1 in zone z3 gives "pool_t1_z3_a1". A name
            // with no underscore is used whole, since lastIndexOf returns -1.
            String suffix = config.getName().substring(config.getName().lastIndexOf('_') + 1);
            String poolName = "pool_" + tenant.getName() + "_" + zone + "_" + suffix;
            operator.resource().createResourcePool(poolName, config.getName(), param.getResourcePool().getUnitCount(),
                    zone);
            // The pool list sent to the tenant is every pool its current units belong to, once
            // each, plus the new pool.
            List<String> pools = units.stream().map(ObUnit::getResourcePoolName).distinct().collect(Collectors.toList());
            pools.add(poolName);
            operator.tenant().modifyResourcePoolList(tenant.getName(), pools);
            log.info("Resource pool {} of zone {} added to tenant {}", poolName, zone, tenant.getName());
        }
        ObTenant obTenant = operator.tenant().getTenant(tenant.getObTenantId());
        // The locality changes only when the zone is not yet in it; scaleOut adds the zone with
        // the requested replica type.
        if (!LocalityUtils.getZoneList(obTenant.getLocality()).contains(zone)) {
            String locality = LocalityUtils.scaleOut(obTenant.getLocality(), zone, param.getReplicaType().getValue());
            operator.tenant().modifyLocality(tenant.getName(), locality);
            log.info("Locality of tenant {} changed to {}", tenant.getName(), locality);
        }
        // Polls the ALTER_TENANT_LOCALITY job every 5 seconds for up to 3600 seconds. No job at
        // all counts as finished, which also covers a re-run after the change is done.
        Retry.executeUntilWithTimeout(
                () -> operator.tenant().getJobProgress(tenant.getObTenantId(), RootServiceJobType.ALTER_TENANT_LOCALITY),
                job -> job == null || job.finished(), WAIT_INTERVAL_SECONDS, Duration.ofSeconds(TIMEOUT_SECONDS));
        // Once the job is over, calls syncTenant with the tenant's metadb id.
        BeanUtils.getBean(TenantSyncServiceImpl.class).syncTenant(tenant.getId());
        return c;
    }

    /**
     * While the zone is not yet in the locality, takes the tenant's pools of the zone out of its pool
     * list and drops them with their unit configs.
     */
    @Override
    public Context rollback(Context c) {
        String zone = ContextUtils.get(c, ContextKey.ZONE_NAME, ContextKey.ZONE_NAMES);
        ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(c.getLong(ContextKey.TENANT_ID));
        ObOperator operator = Beans.userObOperatorFactory().createObOperator(tenant.getClusterId());
        ObTenant obTenant = operator.tenant().getTenant(tenant.getObTenantId());
        // Once the zone is in the locality, the replica is kept and nothing is undone.
        if (LocalityUtils.getZoneList(obTenant.getLocality()).contains(zone)) {
            log.info("Zone {} is in the locality of tenant {}, its replica stays", zone, tenant.getName());
            return c;
        }
        List<ObUnit> units = listUnits(operator, tenant);
        List<ObUnit> zoneUnits = units.stream().filter(u -> zone.equals(u.getZone())).collect(Collectors.toList());
        // With no units in the zone, there is no pool of this zone to remove.
        if (zoneUnits.isEmpty()) {
            return c;
        }
        Set<String> zonePools = zoneUnits.stream().map(ObUnit::getResourcePoolName).collect(Collectors.toSet());
        // The steps run in order: the tenant's pool list is reset to its pools outside the zone,
        // then the zone's pools are dropped, then each unit config the zone's units used is
        // dropped, once per name.
        operator.tenant().modifyResourcePoolList(tenant.getName(), units.stream().map(ObUnit::getResourcePoolName)
                .filter(p -> !zonePools.contains(p)).distinct().collect(Collectors.toList()));
        zonePools.forEach(pool -> operator.resource().deleteResourcePool(pool));
        zoneUnits.stream().map(ObUnit::getUnitConfigName).distinct()
                .forEach(config -> operator.resource().deleteUnitConfig(config));
        log.info("Resource pools {} of zone {} removed from tenant {}", zonePools, zone, tenant.getName());
        return c;
    }

    @Override
    public void cancel() {
    }

    private static List<ObUnit> listUnits(ObOperator operator, ObTenantEntity tenant) {
        // Units are listed by the OB tenant id, not by the metadb id.
        return operator.resource().listUnit(ListUnitInput.builder().tenantId(tenant.getObTenantId()).build());
    }
}
