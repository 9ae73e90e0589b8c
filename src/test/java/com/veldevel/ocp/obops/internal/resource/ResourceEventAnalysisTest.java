/*
 * Tests how resource change events come from comparing unit-distribution snapshots.
 * ClusterResourceEventAnalyzer.analyze is called directly on hand-built before and after
 * snapshots. ClusterResourceTrendServiceImpl.resourceTrendEvents is fed mocked metric query
 * results, groups them by timestamp into snapshots, and compares neighbours. The constructor
 * injects the real analyzer into the service, so the service tests run the same diff code as the
 * direct tests.
 */
package com.veldevel.ocp.obops.internal.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.ClusterResourceEvent;
import com.veldevel.ocp.obops.cluster.model.ClusterResourceEventType;
import com.veldevel.ocp.obops.cluster.model.UnitDistributeSnapshot;
import com.veldevel.ocp.obops.resource.model.ClusterUnitViewOfUnit;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import com.veldevel.ocp.service.ob.ObPropertyManager;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Resource events come from the diff of neighbouring unit-distribution snapshots.
 */
class ResourceEventAnalysisTest {

    /**
     * A fixed UTC start keeps epoch seconds and expected timestamps stable.
     */
    private static final OffsetDateTime T0 = OffsetDateTime.of(2024, 5, 1, 0, 0, 0, 0, ZoneOffset.UTC);
    private static final long GIB = 1L << 30;

    private final MetricService metricService = mock(MetricService.class);
    private final ClusterResourceEventAnalyzer analyzer = new ClusterResourceEventAnalyzer();
    private final ClusterResourceTrendServiceImpl service = new ClusterResourceTrendServiceImpl();

    ResourceEventAnalysisTest() {
        I18nService i18n = mock(I18nService.class);
        // The stubbed i18n returns the key with everything up to its last "event." removed,
        // wrapped in angle brackets. Descriptions therefore show which message keys were used,
        // e.g. "<unit_migrated.title>".
        when(i18n.i18n(anyString())).thenAnswer(inv -> "<" + inv.getArgument(0, String.class).replaceAll(".*event\\.", "") + ">");
        ReflectionTestUtils.setField(analyzer, "i18nService", i18n);
        ObPropertyManager properties = mock(ObPropertyManager.class);
        // A limit of 10 points; the service tests supply at most three timestamps.
        when(properties.getResourceTrendMaxPoint()).thenReturn(10);
        ClusterDaoManager dao = mock(ClusterDaoManager.class);
        ObClusterOverview overview = new ObClusterOverview();
        overview.setName("c1");
        overview.setObClusterId(1001L);
        // The service loads the cluster overview by id, and only id 1 is stubbed, so every service
        // call here uses cluster 1.
        when(dao.nullSafeGetClusterOverview(1L)).thenReturn(overview);
        ReflectionTestUtils.setField(service, "obPropertyManager", properties);
        ReflectionTestUtils.setField(service, "clusterResourceEventCalculator", analyzer);
        ReflectionTestUtils.setField(service, "metricService", metricService);
        ReflectionTestUtils.setField(service, "clusterDaoManager", dao);
    }

    /**
     * Tenant, zone and port are fixed, so units differ only by id, host, CPU, memory and
     * timestamp. Memory is given in GiB and stored in bytes; ts is epoch seconds and only matters
     * in the service tests.
     */
    private static ClusterUnitViewOfUnit unit(long id, String ip, double cpu, long memGib, long ts) {
        return ClusterUnitViewOfUnit.builder().timestamp(ts).obUnitId(id).tenantName("t1").zone("z1").svrIp(ip)
                .svrPort(2882).maxCpu(cpu).memorySizeByte(memGib * GIB).build();
    }

    private static ServerResourceStats server(String ip, double cpu, long ts) {
        return ServerResourceStats.builder().timestamp(ts).ip(ip).port(2882).cpuTotal(cpu).memoryTotalByte(64 * GIB).build();
    }

    private static UnitDistributeSnapshot snapshot(OffsetDateTime time, List<ClusterUnitViewOfUnit> units,
            List<ServerResourceStats> servers) {
        return new UnitDistributeSnapshot(time, units, servers);
    }

    @Test
    void eachChangeKindGivesOneEventStampedWithTheAfterTime() {
        UnitDistributeSnapshot before = snapshot(T0,
                List.of(unit(1, "10.0.0.1", 2, 4, 0), unit(2, "10.0.0.1", 2, 4, 0), unit(3, "10.0.0.1", 2, 4, 0)),
                List.of(server("10.0.0.1", 16, 0), server("10.0.0.2", 16, 0)));
        UnitDistributeSnapshot after = snapshot(T0.plusDays(1),
                List.of(unit(2, "10.0.0.2", 2, 4, 0), unit(3, "10.0.0.1", 4, 8, 0), unit(4, "10.0.0.1", 1, 2, 0)),
                List.of(server("10.0.0.1", 32, 0), server("10.0.0.2", 16, 0), server("10.0.0.3", 8, 0)));

        List<ClusterResourceEvent> events = analyzer.analyze(before, after);

        // One event per change, grouped by kind in this order (created, deleted, migrated,
        // resized, server added, server changed), not by unit id.
        assertThat(events).extracting(ClusterResourceEvent::getEventType).containsExactly(
                ClusterResourceEventType.UNIT_CREATED, ClusterResourceEventType.UNIT_DELETED,
                ClusterResourceEventType.UNIT_MIGRATED, ClusterResourceEventType.UNIT_RESIZED,
                ClusterResourceEventType.SERVER_ADDED, ClusterResourceEventType.SERVER_RESOURCE_CHANGED);
        assertThat(events).allMatch(e -> e.getTimestamp().equals(T0.plusDays(1)));
        // Index 2 is the migration. It shows tenant, zone and the before address, then the from
        // and to addresses.
        assertThat(events.get(2).getDescription())
                .isEqualTo("<unit_migrated.title> t1 (z1, 10.0.0.1:2882), <behavior.migrate> 10.0.0.1:2882 -> 10.0.0.2:2882");
        // Index 3 is the resize of unit 3. CPU and memory are printed with one decimal, memory
        // converted from bytes to GiB.
        assertThat(events.get(3).getResourceDescription())
                .isEqualTo("cpu 2.0, memory 4.0 GiB -> cpu 4.0, memory 8.0 GiB");
    }

    @Test
    void sameSnapshotsGiveNoEvents() {
        UnitDistributeSnapshot s = snapshot(T0, List.of(unit(1, "10.0.0.1", 2, 4, 0)), List.of(server("10.0.0.1", 16, 0)));
        // The after snapshot reuses the same unit and server lists with only the time changed, so
        // no field differs.
        assertThat(analyzer.analyze(s, snapshot(T0.plusDays(1), s.getUnitResourceStatsList(),
                s.getServerResourceStatsList()))).isEmpty();
    }

    @Test
    void pointsLackingADataSetAreDroppedAndNeighboursCompared() {
        long d0 = T0.toEpochSecond();
        long d1 = T0.plusDays(1).toEpochSecond();
        long d2 = T0.plusDays(2).toEpochSecond();
        // Unit 1 exists on all three days with identical values, and unit 2 only on day 2.
        List<Object> units = new ArrayList<>(List.of(unit(1, "10.0.0.1", 2, 4, d0), unit(1, "10.0.0.1", 2, 4, d1),
                unit(1, "10.0.0.1", 2, 4, d2), unit(2, "10.0.0.1", 2, 4, d2)));
        // day 1 has units but no server stats: that point is skipped, day 0 is compared with day 2
        List<Object> servers = new ArrayList<>(List.of(server("10.0.0.1", 16, d0), server("10.0.0.1", 16, d2)));
        // Raw List casts are needed because the mocked generic method returns a list typed by its
        // class argument.
        when(metricService.queryForList(any(), eq(ServerResourceStats.class))).thenReturn((List) servers);
        when(metricService.queryForList(any(), eq(ClusterUnitViewOfUnit.class))).thenReturn((List) units);

        List<ClusterResourceEvent> events = service.resourceTrendEvents(1L, T0, T0.plusDays(2), null, null, null);

        // Day 1 is dropped, so day 0 is compared with day 2. Unit 1 is unchanged, and unit 2 gives
        // a single UNIT_CREATED stamped with day 2.
        assertThat(events).singleElement().satisfies(e -> {
            assertThat(e.getEventType()).isEqualTo(ClusterResourceEventType.UNIT_CREATED);
            assertThat(e.getTimestamp().toEpochSecond()).isEqualTo(d2);
        });
    }

    @Test
    void fewerThanTwoSnapshotsGiveAnEmptyList() {
        long d0 = T0.toEpochSecond();
        // Only one timestamp is returned, so there is one snapshot and no pair to compare, even
        // though the range spans three days.
        when(metricService.queryForList(any(), eq(ServerResourceStats.class))).thenReturn(List.of(server("10.0.0.1", 16, d0)));
        when(metricService.queryForList(any(), eq(ClusterUnitViewOfUnit.class))).thenReturn(List.of(unit(1, "10.0.0.1", 2, 4, d0)));

        assertThat(service.resourceTrendEvents(1L, T0, T0.plusDays(3), null, null, null)).isEmpty();
    }
}
