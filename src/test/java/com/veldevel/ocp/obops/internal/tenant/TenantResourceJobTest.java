/*
 * Integration tests for three tenant services. The clusters and tenants come from the
 * JobTestSupport helpers newCluster, newTenant and uniqueName, and are checked against the metadb
 * through tenantDaoManager. Each test builds its own cluster and tenants with unique names, so no
 * test relies on rows left by another. The first test follows the per-zone data disk quota rows,
 * the second the cache of resource pools and units, and the third the per-tenant whitelist groups
 * and the default list.
 */
package com.veldevel.ocp.obops.internal.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObUnitSpecEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObUnitSpecRepository;
import com.veldevel.ocp.obops.tenant.TenantResourceCacheService;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.model.TenantResource;
import com.veldevel.ocp.obops.tenant.model.Unit;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TenantResourceJobTest extends JobTestSupport {

    @Autowired
    private TenantDataDiskQuotaServiceImpl quotaService;
    @Autowired
    private ObUnitSpecRepository unitSpecRepository;
    @Autowired
    private TenantResourceCacheService resourceCache;
    @Autowired
    private ObWhitelistGroupManager whitelistGroupManager;

    /** tenant1 J18: one quota row per tenant and zone from the unit spec, gone with the zone or the tenant. */
    @Test
    void keepsDataDiskQuotaSnapshot() {
        // The units asserted further down are expected in exactly zone1 and zone2 of this cluster.
        ObClusterEntity cluster = newCluster(OB_VERSION, 2, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // 100L << 30 is 100 × 2^30 bytes (100 GiB) and 4L << 30 is 4 GiB. The quota rows asserted
        // below carry the spec's dataDiskQuota value.
        String spec = unitSpecRepository.save(ObUnitSpecEntity.builder().name(uniqueName("spec")).maxCpu(2.0)
                .minCpu(2.0).maxMemorySize(4L << 30).minMemorySize(4L << 30).dataDiskQuota(100L << 30).build())
                .getName();

        quotaService.syncZones(tenant.getId(), Map.of("zone1", spec, "zone2", spec));
        // The second call names only zone1, yet the next assertion still sees zone2. So syncZones
        // adds or updates rows and never drops a zone left out of the map; dropping is the job of
        // deleteRemovedZones.
        quotaService.syncZones(tenant.getId(), Map.of("zone1", spec));

        assertThat(quotaService.listQuotaByZone(tenant.getId()))
                .isEqualTo(Map.of("zone1", 100L << 30, "zone2", 100L << 30));
        // Shrinking the tenant's zone list in the metadb to zone1 is what lets deleteRemovedZones
        // treat zone2 as removed. The quota map alone does not decide it.
        tenantDaoManager.updateZoneList(tenant.getId(), "zone1");
        quotaService.deleteRemovedZones(tenant.getId());
        assertThat(quotaService.listQuotaByZone(tenant.getId())).isEqualTo(Map.of("zone1", 100L << 30));
        quotaService.deleteByTenantId(tenant.getId());
        assertThat(quotaService.listQuotaByZone(tenant.getId())).isEmpty();
        // A fresh unique spec name matches no saved spec, so the lookup fails with this error code
        // and no row is written.
        assertThatThrownBy(() -> quotaService.syncZones(tenant.getId(), Map.of("zone1", uniqueName("nosuch"))))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_TENANT_UNIT_SPEC_NAME_NOT_FOUND);
    }

    /** tenant1 J19: pools and units of a tenant and of the whole cluster, read from ob and kept. */
    @Test
    void cachesTenantResources() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 2, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);

        // The first get for this tenant has nothing cached, so pools and units are read from the
        // cluster.
        TenantResource resource = resourceCache.get(tenant.getId());

        assertThat(resource.getTenantName()).isEqualTo(tenant.getName());
        assertThat(resource.getObTenantId()).isEqualTo(tenant.getObTenantId());
        // newTenant is expected to have made a single pool named "pool_" plus the tenant name.
        assertThat(resource.getResourcePoolList()).extracting(ResourcePool::getName)
                .containsExactly("pool_" + tenant.getName());
        assertThat(resource.getUnitList()).extracting(Unit::getZoneName).containsExactlyInAnyOrder("zone1", "zone2");
        // The cluster-wide read returns the sys tenant alongside the one made here.
        assertThat(resourceCache.getAllTenantResources(cluster.getId())).extracting(TenantResource::getTenantName)
                .containsExactlyInAnyOrder("sys", tenant.getName());
        // A bare resource with only the id and an empty unit list, used to show that put overrides
        // what was read from the cluster.
        TenantResource replaced = TenantResource.builder().tenantId(tenant.getId()).unitList(List.of()).build();
        resourceCache.put(tenant.getId(), replaced);
        // isSameAs proves that get hands back the very object stored by put, with no reload from
        // the cluster.
        assertThat(resourceCache.get(tenant.getId())).isSameAs(replaced);
        // Id 0 is rejected as an illegal argument rather than treated as a cache miss.
        assertThatThrownBy(() -> resourceCache.get(0L))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.COMMON_ILLEGAL_ARGUMENT);
    }

    /** tenant1 J20: "user:tenant:<id>" rows per tenant; the default list joins observer-localhost and ocp-server. */
    @Test
    void keepsWhitelistGroups() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        Long a = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL).getId();
        Long b = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL).getId();
        // Tenant a gets a group first, so the batch call below must update an existing row for a
        // and create a new one for b.
        whitelistGroupManager.createOrUpdateTenantWhitelist(a, "10.0.0.1");

        whitelistGroupManager.createOrUpdateAllTenantWhitelist(Map.of(a, "10.0.0.2", b, "10.0.0.3"));

        assertThat(whitelistGroupManager.getByTenantId(a).orElseThrow().getName()).isEqualTo("user:tenant:" + a);
        assertThat(whitelistGroupManager.getTenantWhitelist(a)).contains("10.0.0.2");
        assertThat(whitelistGroupManager.getTenantWhitelist(b)).contains("10.0.0.3");
        // Deleting a's group must leave b's group in place, as the next two checks show.
        whitelistGroupManager.deleteTenantWhitelist(a);
        assertThat(whitelistGroupManager.getTenantWhitelist(a)).isEmpty();
        assertThat(whitelistGroupManager.getTenantWhitelist(b)).isPresent();
        // The default list is split on commas. The ocp-server group's whole ipList must equal one
        // element of the split, so that group is expected to hold a single address with no comma
        // in it.
        assertThat(whitelistGroupManager.getDefaultWhitelist().split(","))
                .contains("127.0.0.1", whitelistGroupManager.nullSafeGetByName("ocp-server").getIpList());
        // An unknown group name makes nullSafeGetByName throw with this code instead of returning
        // null.
        assertThatThrownBy(() -> whitelistGroupManager.nullSafeGetByName(uniqueName("nosuch")))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_WHITELIST_GROUP_NOT_FOUND);
    }
}
