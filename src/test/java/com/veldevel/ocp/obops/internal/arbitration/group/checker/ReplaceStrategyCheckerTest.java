/*
 * Unit tests of the status gate in ReplaceArbitrationCheckHelper and of the DEFAULT, UNIT_COUNT
 * and UNIT_PERCENTAGE replace strategies. BeanUtils gets a mocked context that returns a mocked
 * TenantResourceCacheService, which serves the units of tenant 1001 for cluster 10. The context
 * held before the test is restored after each test. check() builds a strategy with 300 and the
 * given threshold, and runs it over the single cluster and the given inactive-server records.
 */
package com.veldevel.ocp.obops.internal.arbitration.group.checker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.constant.ob.arbitration.AutoReplaceStrategyType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.arbitration.ObServerArbitrationRecord;
import com.veldevel.ocp.core.model.arbitration.ReplaceStrategy;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantResourceCacheService;
import com.veldevel.ocp.obops.tenant.model.TenantResource;
import com.veldevel.ocp.obops.tenant.model.Unit;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Which clusters each auto-replace strategy picks, from the inactive servers and the tenants' units.
 */
class ReplaceStrategyCheckerTest {

    /**
     * Saved at construction so that restoreContext can put the static context of BeanUtils back.
     */
    private final Object realContext = ReflectionTestUtils.getField(BeanUtils.class, "context");
    /**
     * Returns the unit list set in setUp for getAllTenantResources(10L), or null in one test.
     */
    private final TenantResourceCacheService resources = mock(TenantResourceCacheService.class);
    private ObClusterEntity cluster;
    private ArbitrationServiceGroupEntity group;

    @BeforeEach
    void setUp() {
        ApplicationContext context = mock(ApplicationContext.class);
        when(context.getBean(TenantResourceCacheService.class)).thenReturn(resources);
        new BeanUtils().setApplicationContext(context);
        // Group 7 with auto replace on; the gate test turns this flag off and on.
        group = new ArbitrationServiceGroupEntity();
        group.setId(7L);
        group.setAutoReplaceEnabled(true);
        ArbitrationServiceEntity arbitration = new ArbitrationServiceEntity();
        arbitration.setId(1L);
        arbitration.setStatus(ArbitrationServiceStatus.RUNNING);
        arbitration.setArbitrationServiceGroup(group);
        ObTenantEntity tenant = new ObTenantEntity();
        tenant.setName("t1");
        tenant.setObTenantId(1001L);
        tenant.setArbitrationStatus(TenantArbitrationStatus.ENABLED);
        // The tenant has two zones, z1 and z2, so losing one zone is half of them.
        tenant.setLocality("F@z1, F@z2");
        // Two RUNNING servers held in mutable lists so that a test can change one server's status.
        cluster = ObClusterEntity.builder().id(10L).name("c1").status(ObClusterStatus.RUNNING)
                .arbitrationService(arbitration).tenants(new ArrayList<>(List.of(tenant)))
                .servers(new ArrayList<>(List.of(server(), server()))).build();
        // units: z1 on a:1 (twice), z2 on b:1 and c:1
        when(resources.getAllTenantResources(10L)).thenReturn(List.of(TenantResource.builder().obTenantId(1001L)
                .unitList(List.of(unit("z1", "a"), unit("z1", "a"), unit("z2", "b"), unit("z2", "c"))).build()));
    }

    @AfterEach
    void restoreContext() {
        ReflectionTestUtils.setField(BeanUtils.class, "context", realContext);
    }

    private static ObServerEntity server() {
        return ObServerEntity.builder().status(ObServerStatus.RUNNING).build();
    }

    private static Unit unit(String zone, String ip) {
        return Unit.builder().obTenantId(1001L).tenantName("t1").zoneName(zone).serverIp(ip).serverPort(1).build();
    }

    /**
     * Builds a record for cluster 10 at address ip:1, which matches the units'
     * serverIp:serverPort. In these tests the outage length is lastInactive minus lastActive; for
     * example, 400 - 100 = 300.
     */
    private static ObServerArbitrationRecord inactive(String ip, Long lastActive, long lastInactive) {
        ObServerArbitrationRecord record = new ObServerArbitrationRecord();
        record.setClusterId(10L);
        record.setAddress(ip + ":1");
        record.setLastActiveTime(lastActive);
        record.setLastInactiveTime(lastInactive);
        return record;
    }

    private List<ObClusterEntity> check(AutoReplaceStrategyType type, Integer threshold,
            ObServerArbitrationRecord... records) {
        // 300 is the outage a server must reach: 400 - 100 = 300 passes, and 399 - 100 = 299 does
        // not.
        ReplaceStrategy strategy = new ReplaceStrategy(type, 300, threshold);
        return ReplaceStrategyChecker.getInstance(strategy, List.of(cluster))
                .checkAndGetReplaceClusters(List.of(records));
    }

    @Test
    void clusterMustBeRunningWithAutoReplaceGroupRunningServersAndArbitrationTenant() {
        // Each step below breaks one condition and checks the gate. UPGRADING fails, but
        // UNAVAILABLE passes, so an unavailable arbitration service still counts as eligible.
        assertThat(ReplaceArbitrationCheckHelper.checkArbAndObStatusNormal(cluster)).isTrue();
        group.setAutoReplaceEnabled(false);
        assertThat(ReplaceArbitrationCheckHelper.checkArbAndObStatusNormal(cluster)).isFalse();
        group.setAutoReplaceEnabled(true);
        cluster.getArbitrationService().setStatus(ArbitrationServiceStatus.UPGRADING);
        assertThat(ReplaceArbitrationCheckHelper.checkArbAndObStatusNormal(cluster)).isFalse();
        cluster.getArbitrationService().setStatus(ArbitrationServiceStatus.UNAVAILABLE);
        assertThat(ReplaceArbitrationCheckHelper.checkArbAndObStatusNormal(cluster)).isTrue();
        // A single stopped server is enough to fail the gate.
        cluster.getServers().get(1).setStatus(ObServerStatus.SERVICE_STOPPED);
        assertThat(ReplaceArbitrationCheckHelper.checkArbAndObStatusNormal(cluster)).isFalse();
        cluster.getServers().get(1).setStatus(ObServerStatus.RUNNING);
        // A tenant without arbitration enabled fails the gate.
        cluster.getTenants().get(0).setArbitrationStatus(TenantArbitrationStatus.DISABLED);
        assertThat(ReplaceArbitrationCheckHelper.checkArbAndObStatusNormal(cluster)).isFalse();
        cluster.getTenants().get(0).setArbitrationStatus(TenantArbitrationStatus.ENABLED);
        // A cluster in OPERATING fails the gate.
        cluster.setStatus(ObClusterStatus.OPERATING);
        assertThat(ReplaceArbitrationCheckHelper.checkArbAndObStatusNormal(cluster)).isFalse();
        // A service with no group fails the gate.
        cluster.getArbitrationService().setArbitrationServiceGroup(null);
        assertThat(ReplaceArbitrationCheckHelper.checkArbAndObStatusNormal(cluster)).isFalse();
    }

    @Test
    void defaultStrategyNeedsHalfTheZonesOfATenantLostForTheDuration() {
        // Server a holds both z1 units, so losing it for 300 loses one zone of two, which is half,
        // and the cluster is picked.
        assertThat(check(AutoReplaceStrategyType.DEFAULT, null, inactive("a", 100L, 400))).containsExactly(cluster);
        // The outage is 299, one short of 300, so nothing is picked.
        assertThat(check(AutoReplaceStrategyType.DEFAULT, null, inactive("a", 100L, 399))).isEmpty();
        // no last active time: the outage length is unknown
        assertThat(check(AutoReplaceStrategyType.DEFAULT, null, inactive("a", null, 400))).isEmpty();
        // a server that holds no unit of the tenant
        assertThat(check(AutoReplaceStrategyType.DEFAULT, null, inactive("x", 100L, 400))).isEmpty();
        // With no resource data for the cluster, nothing is picked and no error is raised.
        when(resources.getAllTenantResources(10L)).thenReturn(null);
        assertThat(check(AutoReplaceStrategyType.DEFAULT, null, inactive("a", 100L, 400))).isEmpty();
    }

    @Test
    void clusterWithoutInactiveServersIsNotPicked() {
        // Every strategy type with threshold 50 and no records picks nothing.
        for (AutoReplaceStrategyType type : AutoReplaceStrategyType.values()) {
            assertThat(check(type, 50)).isEmpty();
        }
    }

    @Test
    void unitCountStrategyCountsDistinctServersWithLostUnits() {
        // two units on one server count once
        assertThat(check(AutoReplaceStrategyType.UNIT_COUNT, 2, inactive("a", 100L, 400))).isEmpty();
        // a and b are two distinct servers with units, which reaches threshold 2. a is out for 300
        // and b for only 50, and the cluster is still picked.
        assertThat(check(AutoReplaceStrategyType.UNIT_COUNT, 2, inactive("a", 100L, 400), inactive("b", 300L, 350)))
                .containsExactly(cluster);
        // enough servers, but none out for the duration
        assertThat(check(AutoReplaceStrategyType.UNIT_COUNT, 2, inactive("a", 100L, 300), inactive("b", 300L, 350)))
                .isEmpty();
        // Threshold 0 picks nothing, even with a lost server.
        assertThat(check(AutoReplaceStrategyType.UNIT_COUNT, 0, inactive("a", 100L, 400))).isEmpty();
    }

    @Test
    void unitPercentageStrategyCountsLostUnitsAgainstAllUnits() {
        // 2 of 4 units on server a: 50 %
        assertThat(check(AutoReplaceStrategyType.UNIT_PERCENTAGE, 50, inactive("a", 100L, 400)))
                .containsExactly(cluster);
        // 51 % is above the 2 of 4 units (50 %) lost, so nothing is picked.
        assertThat(check(AutoReplaceStrategyType.UNIT_PERCENTAGE, 51, inactive("a", 100L, 400))).isEmpty();
        // Server b holds one of the four units, which is 25 % and meets threshold 25.
        assertThat(check(AutoReplaceStrategyType.UNIT_PERCENTAGE, 25, inactive("b", 100L, 400)))
                .containsExactly(cluster);
        // Threshold 0 picks nothing here either, as with UNIT_COUNT.
        assertThat(check(AutoReplaceStrategyType.UNIT_PERCENTAGE, 0, inactive("a", 100L, 400))).isEmpty();
    }
}
