/*
 * Integration tests, on a cluster from the job test support, of the resource services. They cover
 * reading and writing resource settings through cluster and tenant parameters, and cached flag
 * reads versus a direct read. They also build hourly metric trends and day-over-day change events
 * from stored metric samples, and read Snappy-compressed partition stats snapshots. The last test
 * runs the start-up step that creates the monitor resource plan. The helpers labels and sample
 * write metric rows, and start swaps the bean's progress field before running the step.
 */
package com.veldevel.ocp.obops.internal.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.bootstrap.core.Action;
import com.veldevel.ocp.bootstrap.progress.Progress;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricSampleEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricSampleRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.monitordb.dao.ob.ObPartitionStatsCompressedEntity;
import com.veldevel.ocp.obops.cluster.model.ClusterResourceEvent;
import com.veldevel.ocp.obops.cluster.model.ClusterResourceEventType;
import com.veldevel.ocp.obops.resource.model.AllTenantPartitionStats;
import com.veldevel.ocp.obops.resource.model.ClusterResourceSettings;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.param.GetTenantPartitionStatsParam;
import com.veldevel.ocp.obsdk.accessor.ResourceAccessor;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import jakarta.persistence.EntityManager;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.support.TransactionTemplate;
import org.xerial.snappy.Snappy;

class ResourceJobTest extends JobTestSupport {

    private static final OffsetDateTime T0 = OffsetDateTime.of(2024, 5, 1, 0, 0, 0, 0, ZoneOffset.UTC);
    /**
     * Kept as a double because metric sample values are doubles, e.g. 64 * GIB for
     * memory_total_byte.
     */
    private static final double GIB = 1L << 30;

    @Autowired
    private ClusterResourceServiceImpl resourceService;
    @Autowired
    private ClusterResourceTrendServiceImpl trendService;
    @Autowired
    private PartitionStatsServiceImpl partitionStatsService;
    @Autowired
    private DefaultUserResourceManagerServiceImpl defaultUserResourceService;
    @Autowired
    private MetricSampleRepository metricSampleRepository;
    @Autowired
    private ObAccessorFactory obAccessorFactory;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /** R1: rebalance (a sys tenant parameter from 4.2.0.0) and overselling are read and written. */
    @Test
    void readsAndChangesResourceSettings() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        // A new cluster reports rebalance on and an overselling factor of 100.
        assertThat(resourceService.getClusterResourceSettings(cluster.getId()))
                .isEqualTo(ClusterResourceSettings.builder().rebalanceEnabled(true).oversellingFactor(100).build());

        ClusterResourceSettings changed = resourceService.modifyClusterResourceSettings(cluster.getId(),
                ClusterResourceSettings.builder().rebalanceEnabled(false).oversellingFactor(150).build());

        assertThat(changed).isEqualTo(ClusterResourceSettings.builder().rebalanceEnabled(false).oversellingFactor(150)
                .build());
        // The modification is verified on the cluster itself. resource_hard_limit holds the
        // overselling factor on every returned row, and enable_rebalance of tenant 1 is compared
        // ignoring case.
        ParameterOperator parameters = obOperatorFactory.createParameterOperator(cluster.getId());
        assertThat(parameters.getClusterParameter("resource_hard_limit")).allMatch(p -> p.getValue().equals("150"));
        assertThat(parameters.listTenantParameters(1L, "enable_rebalance"))
                .allMatch(p -> p.getValue().equalsIgnoreCase("false"));
        assertThat(resourceService.getRebalanceEnabled(cluster.getId())).isFalse();
        // An unknown cluster id raises NotFoundException instead of returning defaults.
        assertThatThrownBy(() -> resourceService.getClusterResourceSettings(-1L)).isInstanceOf(NotFoundException.class);
    }

    /** R2: the flags are read once and kept; an uncached read sees a change at once. */
    @Test
    void keepsResourceFlags() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        Long cid = cluster.getId();
        assertThat(resourceService.getCgroupEnabled(cid)).isTrue();
        assertThat(resourceService.getRebalanceEnabled(cid)).isTrue();
        assertThat(resourceService.getOversellingFactor(cid)).isEqualTo(100);
        // 2L << 30 is 2 GiB.
        assertThat(resourceService.getMinUnitMemoryByte(cid)).isEqualTo(2L << 30);

        ParameterOperator parameters = obOperatorFactory.createParameterOperator(cid);
        // The parameters are changed directly on the cluster, bypassing the service. The cached
        // getters below keep returning true and 100, while getCgroupEnabled with false reads the
        // new value.
        parameters.setClusterParameter("enable_cgroup", "False");
        parameters.setClusterParameter("resource_hard_limit", "120");

        assertThat(resourceService.getCgroupEnabled(cid)).isTrue();
        assertThat(resourceService.getOversellingFactor(cid)).isEqualTo(100);
        assertThat(resourceService.getCgroupEnabled(cid, false)).isFalse();
    }

    /** R3: hourly series of the cluster's metric, one per server. */
    @Test
    void givesResourceTrends() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        Map<String, String> s1 = labels(cluster, "svr_ip", "10.0.0.1");
        sample(s1, "cpu_total", T0, 8);
        sample(s1, "cpu_total", T0.plusHours(1), 16);
        sample(labels(cluster, "svr_ip", "10.0.0.2"), "cpu_total", T0, 4);

        List<SeriesMetricValues> series = trendService.resourceTrends(cluster.getId(), T0, T0.plusHours(1),
                "cpu_total", "svr_ip", null);

        assertThat(series).extracting(s -> s.getLabels().get("svr_ip"),
                s -> s.getData().stream().map(SeriesMetricValues.Point::getValue).toList())
                .containsExactlyInAnyOrder(tuple("10.0.0.1", List.of(8.0, 16.0)),
                        tuple("10.0.0.2", Arrays.asList(4.0, null)));
    }

    /** R4: a unit and a server that grew from one day to the next give two events of the second day. */
    @Test
    void givesResourceChangeEvents() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        // Server samples use the ip and port labels, while unit samples use svr_ip and svr_port
        // plus ob_unit_id and tenant_name.
        Map<String, String> server = labels(cluster, "ip", "10.0.0.1");
        server.putAll(Map.of("port", "2882", "zone", "zone1"));
        Map<String, String> unit = labels(cluster, "svr_ip", "10.0.0.1");
        unit.putAll(Map.of("svr_port", "2882", "zone", "zone1", "ob_unit_id", "1001", "tenant_name", "t1"));
        // Day 0 stores server CPU 16 and unit 2 CPU with 4 GiB. Day 1 stores server CPU 32 and
        // unit 4 CPU with 8 GiB. Server memory stays at 64 GiB, so each side gives exactly one
        // change event.
        for (int day = 0; day < 2; day++) {
            OffsetDateTime t = T0.plusDays(day);
            sample(server, "cpu_total", t, 16 * (day + 1));
            sample(server, "memory_total_byte", t, 64 * GIB);
            sample(unit, "max_cpu", t, 2 * (day + 1));
            sample(unit, "memory_size_byte", t, 4 * GIB * (day + 1));
        }

        List<ClusterResourceEvent> events = trendService.resourceTrendEvents(cluster.getId(), T0, T0.plusDays(1),
                null, null, null);

        assertThat(events).extracting(ClusterResourceEvent::getEventType, ClusterResourceEvent::getTimestamp)
                .containsExactly(tuple(ClusterResourceEventType.UNIT_RESIZED, T0.plusDays(1)),
                        tuple(ClusterResourceEventType.SERVER_RESOURCE_CHANGED, T0.plusDays(1)));
        // Unlike the unit test, the real i18n text appears here, e.g. "Unit resized:".
        assertThat(events.get(0).getDescription()).isEqualTo("Unit resized: t1 (zone1, 10.0.0.1:2882), changed "
                + "cpu 2.0, memory 4.0 GiB -> cpu 4.0, memory 8.0 GiB");
    }

    /** R5: a tenant's latest snapshot, unpacked with tables merged and totals counted from leaders. */
    @Test
    void readsPartitionStatsSnapshots() throws Exception {
        String tenant = uniqueName("t");
        // Table db.t1 appears in two entries. Partition 1 has a leader and a follower row, and
        // partition 2 has a leader row. Leader rows give rows 10 + 5 = 15 and size 100 + 50 = 150,
        // and the follower's 9 and 90 are excluded. The two entries merge into one table with a
        // partition count of 2.
        String json = "{\"tables\":[{\"databaseName\":\"db\",\"tableName\":\"t1\",\"tablegroupName\":\"tg\","
                + "\"partitions\":[{\"partitionId\":1,\"leader\":true,\"rowCount\":10,\"dataSizeByte\":100},"
                + "{\"partitionId\":1,\"leader\":false,\"rowCount\":9,\"dataSizeByte\":90}]},"
                + "{\"databaseName\":\"db\",\"tableName\":\"t1\",\"partitions\":[{\"partitionId\":2,\"leader\":true,"
                + "\"rowCount\":5,\"dataSizeByte\":50}]}]}";
        // The same compressed bytes are stored at timestamps 1000 and 2000, so only the timestamp
        // tells the snapshots apart.
        byte[] value = Snappy.compress(json.getBytes(StandardCharsets.UTF_8));
        // EntityManager.persist needs an active transaction, hence the TransactionTemplate
        // wrapper.
        transactionTemplate.executeWithoutResult(s -> List.of(1000L, 2000L).forEach(ts -> entityManager.persist(
                ObPartitionStatsCompressedEntity.builder().clusterId(1L).tenantName(tenant).obTenantId(1002L)
                        .timestamp(ts).valueCompressedBinary(value).build())));

        // The latest timestamp of the two is 2000, and it is then used to fetch that snapshot.
        Long latest = partitionStatsService.latestTimestampOfTenant(1L, tenant, 1002L);
        AllTenantPartitionStats stats = partitionStatsService.get(new GetTenantPartitionStatsParam(1L, tenant, 1002L,
                latest));

        assertThat(latest).isEqualTo(2000L);
        assertThat(stats.getTables()).singleElement().satisfies(t -> assertThat(t.getPartitionCount()).isEqualTo(2));
        assertThat(stats.getRowCount()).isEqualTo(15);
        assertThat(stats.getDataSizeByte()).isEqualTo(150);
        // Only the first entry names the tablegroup "tg", and it maps to the qualified name
        // "db.t1".
        assertThat(stats.getTablegroupIndex()).containsExactly(Map.entry("tg", List.of("db.t1")));
        // An empty tenant name is rejected with IllegalArgumentException before any lookup.
        assertThatThrownBy(() -> partitionStatsService.latestTimestampOfTenant(1L, "", 1002L))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("tenantName require not empty");
    }

    /** R6: an upgrade to 4.3.0 gives sys tenants the monitor user's consumer group and plan; an install doesn't. */
    @Test
    void createsTheMonitorResourcePlanOnUpgrade() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ResourceAccessor resource = obAccessorFactory.createObAccessor(tenantDaoManager.getSysTenant(cluster.getId())
                .getId()).resource();
        // The original progress is saved so the finally block can restore it on the shared Spring
        // bean.
        Object progress = ReflectionTestUtils.getField(defaultUserResourceService, "progress");
        // the upgrade stops at the first sys tenant it can't reach, and other tests leave stopped clusters behind
        TenantService tenants = (TenantService) ReflectionTestUtils.getField(defaultUserResourceService, "tenantService");
        TenantService ofCluster = Mockito.mock(TenantService.class);
        Mockito.when(ofCluster.listAllTenantWithAuth()).thenReturn(tenants.listAllTenantWithAuth().stream()
                .filter(t -> cluster.getId().equals(t.getClusterId())).collect(Collectors.toList()));
        try {
            ReflectionTestUtils.setField(defaultUserResourceService, "tenantService", ofCluster);
            // The install run must leave no ocp_monitor_group. Only the later upgrade run from
            // 4.2.5 to 4.3.0 creates the group and plan checked after the finally block.
            start(new Progress(Action.INSTALL, null, "4.3.0"));
            assertThat(resource.listConsumerGroupNames()).doesNotContain("ocp_monitor_group");
            start(new Progress(Action.UPGRADE, "4.2.5", "4.3.0"));
        } finally {
            ReflectionTestUtils.setField(defaultUserResourceService, "progress", progress);
            ReflectionTestUtils.setField(defaultUserResourceService, "tenantService", tenants);
        }
        assertThat(resource.listConsumerGroupNames()).contains("ocp_monitor_group");
        assertThat(resource.listPlanNames()).contains("ocp_monitor_plan");
    }

    /** The start-up step, as a start with that progress runs it. */
    private void start(Progress progress) {
        // Sets the progress the step reads, then runs createDefaultUserResource once with it.
        ReflectionTestUtils.setField(defaultUserResourceService, "progress", progress);
        defaultUserResourceService.createDefaultUserResource();
    }

    /**
     * Returns a mutable map so callers can add more labels with putAll. Every sample carries the
     * cluster name and ob_cluster_id.
     */
    private static Map<String, String> labels(ObClusterEntity cluster, String key, String value) {
        return new HashMap<>(Map.of("ob_cluster_name", cluster.getName(), "ob_cluster_id",
                cluster.getObClusterId().toString(), key, value));
    }

    private void sample(Map<String, String> labels, String name, OffsetDateTime time, double value) {
        MetricSampleEntity sample = new MetricSampleEntity();
        sample.setName(name);
        sample.setLabels(labels);
        sample.setValue(value);
        // Timestamps are stored as epoch seconds, matching the T0-based times the trend queries
        // use.
        sample.setTimestamp(time.toEpochSecond());
        metricSampleRepository.save(sample);
    }
}
