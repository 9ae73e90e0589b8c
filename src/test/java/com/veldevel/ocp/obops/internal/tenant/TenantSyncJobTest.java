/*
 * Integration tests that run the tenant sync service against clusters built by the job test
 * support base, and check that metadb tenant rows follow what ob reports. Each test makes ob and
 * the metadb disagree on purpose, runs a sync, and then reads rows and alarms back. The service
 * keeps state between syncs in its foundObsoleteTimeMap, keyed by metadb tenant id. The tests
 * reach that map by reflection to push the time a tenant was found missing into the past. A sync
 * on an unknown cluster or tenant id fails with a matching error code.
 */
package com.veldevel.ocp.obops.internal.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ZoneDeployMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmEntity;
import com.veldevel.ocp.core.metadb.repo.alarm.AlarmRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.TenantOperator;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

class TenantSyncJobTest extends JobTestSupport {

    @Autowired
    private TenantSyncServiceImpl tenantSyncService;
    @Autowired
    private AlarmRepository alarmRepository;

    /** tenant1 J11: a tenant only in ob is taken in, one gone from ob is deleted after the grace period. */
    @Test
    @SuppressWarnings("unchecked")
    void syncsAllTenantsOfCluster() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity gone = newTenant(cluster, uniqueName("g"), TenantMode.MYSQL);
        ObTenantEntity found = newTenant(cluster, uniqueName("n"), TenantMode.ORACLE);
        ObTenantEntity renamed = newTenant(cluster, uniqueName("r"), TenantMode.MYSQL);
        // Dropping the tenant only in ob leaves a metadb row with no ob tenant behind it, which
        // the first sync must keep and the second must delete.
        obOperatorFactory.createTenantOperator(cluster.getId()).deleteTenant(gone.getName());
        // Deleting only the metadb row leaves an ob tenant that the sync must insert again, so the
        // new row gets a new id but the same ob tenant id.
        tenantDaoManager.deleteTenant(found);
        // Renaming only in the metadb creates a name mismatch that the sync must not resolve by
        // renaming. The assertions below expect the metadb name to stay and an active
        // ob_tenant_name_mismatch alarm to carry it as the tenant_name label.
        renamed.setName(uniqueName("x"));
        tenantDaoManager.saveTenant(renamed);
        // tenants of a cluster being created are taken in at once, others after 120 s
        clusterDaoManager.updateCluster(cluster.getId(), ObClusterStatus.CREATING);

        tenantSyncService.syncAllTenant(cluster.getId());

        ObTenantEntity inserted = tenantDaoManager.nullSafeGetTenant(cluster.getId(), found.getName());
        assertThat(inserted.getId()).isNotEqualTo(found.getId());
        assertThat(inserted.getObTenantId()).isEqualTo(found.getObTenantId());
        assertThat(inserted.getMode()).isEqualTo(TenantMode.ORACLE);
        assertThat(inserted.getCreator()).isEqualTo("system");
        assertThat(inserted.getLocality()).isEqualTo("FULL{1}@zone1");
        // The missing tenant survives the first sync because it has only just been recorded as
        // missing.
        assertThat(tenantDaoManager.getTenant(gone.getId())).isPresent();
        assertThat(tenantDaoManager.nullSafeGetTenant(renamed.getId()).getName()).isEqualTo(renamed.getName());
        assertThat(alarmRepository.findByAlarmTypeAndStatus("ob_tenant_name_mismatch", OcpAlarmStatus.ACTIVE))
                .extracting(AlarmEntity::getLabels).anyMatch(l -> renamed.getName().equals(l.get("tenant_name")));

        // as if the tenant had been found missing 4 minutes ago
        ((Map<Long, Instant>) ReflectionTestUtils.getField(tenantSyncService, "foundObsoleteTimeMap"))
                .put(gone.getId(), Instant.now().minus(Duration.ofMinutes(4)));
        // With the recorded time now four minutes old, past the grace period, this sync deletes
        // the row of the dropped tenant.
        tenantSyncService.syncAllTenant(cluster.getId());

        assertThat(tenantDaoManager.getTenant(gone.getId())).isEmpty();
        // The three rows are the re-inserted tenant, the renamed one and whatever rows newCluster
        // creates itself, such as the sys tenant the last test reads.
        assertThat(tenantDaoManager.listTenant(cluster.getId())).hasSize(3);
        // Long.MAX_VALUE serves as a cluster id that no cluster has.
        assertThatThrownBy(() -> tenantSyncService.syncAllTenant(Long.MAX_VALUE))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_CLUSTER_ID_NOT_FOUND);
    }

    /** tenant1 J12: the metadb follows ob (zones, lock, service name, a locality job); a standby finds its primary. */
    @Test
    void syncsOneTenant() {
        ObClusterEntity cluster = newCluster("4.2.5.5", 2, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        TenantOperator ob = obOperatorFactory.createTenantOperator(cluster.getId());
        String service = uniqueName("svc");
        // The service name is created and started in ob, and the locality is narrowed to zone1, so
        // the sync must copy all three into the metadb.
        ob.createServiceName(tenant.getName(), service);
        ob.startServiceName(tenant.getName(), service);
        ob.modifyLocality(tenant.getName(), "FULL{1}@zone1");
        // The primary zone and lock flag are changed only in the metadb, so the sync must
        // overwrite them with ob's values: RANDOM and unlocked.
        tenantDaoManager.updatePrimaryZone(tenant.getId(), "zone2");
        tenantDaoManager.updateLockStatus(tenant.getId(), true);

        tenantSyncService.syncTenant(tenant.getId());

        ObTenantEntity synced = tenantDaoManager.nullSafeGetTenant(tenant.getId());
        assertThat(synced.getPrimaryZone()).isEqualTo("RANDOM");
        assertThat(synced.getLocked()).isFalse();
        assertThat(synced.getLocality()).isEqualTo("FULL{1}@zone1");
        assertThat(synced.getZoneList()).containsExactly("zone1");
        // The locality change starts a job, which leaves the tenant MODIFYING until that job
        // finishes.
        assertThat(synced.getStatus()).isEqualTo(TenantStatus.MODIFYING);
        assertThat(synced.getServiceName()).isEqualTo(service);
        assertThat(synced.getServiceNameStatus()).isEqualTo(ServiceNameStatus.VALID);
        assertThat(synced.getZoneDeployMode()).isEqualTo(ZoneDeployMode.HOMO);
        // Re-syncs every 500 ms until the status is NORMAL or 30 s have passed. If the deadline
        // passes first, the assertion after the loop fails.
        long deadline = System.currentTimeMillis() + 30_000;
        while (tenantDaoManager.nullSafeGetTenant(tenant.getId()).getStatus() != TenantStatus.NORMAL
                && System.currentTimeMillis() < deadline) {
            sleep();
            tenantSyncService.syncTenant(tenant.getId());
        }
        assertThat(tenantDaoManager.nullSafeGetTenant(tenant.getId()).getStatus()).isEqualTo(TenantStatus.NORMAL);

        ObClusterEntity standbyCluster = newCluster("4.2.5.5", 1, 1);
        ObTenantEntity standby = newStandbyTenant(standbyCluster, uniqueName("s"), tenant);
        // Clearing the primary tenant and log transport mode forces the sync to find the primary
        // again from ob.
        tenantDaoManager.updatePrimaryTenant(standby.getId(), null);
        tenantDaoManager.updateLogTransportMode(standby.getId(), null);

        tenantSyncService.syncTenant(standby.getId());

        ObTenantEntity linked = tenantDaoManager.nullSafeGetTenant(standby.getId());
        assertThat(linked.getPrimaryTenant().getId()).isEqualTo(tenant.getId());
        assertThat(linked.getLogTransportMode()).isEqualTo(LogTransportMode.NETWORK);
        assertThat(linked.getReadonly()).isTrue();
        // Long.MAX_VALUE serves as a tenant id that no tenant has.
        assertThatThrownBy(() -> tenantSyncService.syncTenant(Long.MAX_VALUE))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_TENANT_ID_NOT_FOUND);
    }

    /** tenant1 J13 (and J12 back to NORMAL): one alarm and one status change per transition. */
    @Test
    void marksSysTenantUnavailable() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity sys = tenantDaoManager.getSysTenant(cluster.getId());

        // Reporting the same failure twice must still yield one status change and one alarm with a
        // single occurrence.
        tenantSyncService.markSysTenantUnavailable(cluster.getId(), true, new IllegalStateException("no route"));
        tenantSyncService.markSysTenantUnavailable(cluster.getId(), true, new IllegalStateException("no route"));

        assertThat(tenantDaoManager.nullSafeGetTenant(sys.getId()).getStatus()).isEqualTo(TenantStatus.UNAVAILABLE);
        // Filtering by cluster name keeps out active alarms that other tests' clusters raised in
        // the same repository.
        List<AlarmEntity> alarms = alarmRepository.findByAlarmTypeAndStatus("ob_tenant_info_sync_failed",
                OcpAlarmStatus.ACTIVE).stream().filter(a -> cluster.getName().equals(a.getObClusterName()))
                .collect(Collectors.toList());
        assertThat(alarms).singleElement().satisfies(a -> {
            assertThat(a.getOccurrences()).isEqualTo(1);
            assertThat(a.getLabels()).containsEntry("error_message", "no route");
        });

        // A sync that succeeds brings the sys tenant back from UNAVAILABLE to NORMAL.
        tenantSyncService.syncTenant(sys.getId());
        assertThat(tenantDaoManager.nullSafeGetTenant(sys.getId()).getStatus()).isEqualTo(TenantStatus.NORMAL);
    }

    /**
     * Sets the interrupt flag again instead of dropping the interruption, so the caller can still
     * see it.
     */
    private static void sleep() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
