/*
 * Tests that ClusterResourceTrendServiceImpl.resourceTrends ties a metric query to the cluster it
 * is asked for. The service is built with new, and mocks are placed into its private fields by
 * reflection. The mocked DAO maps cluster 1 to the name Prod and the cluster id 1001, and the
 * property manager caps a trend at 24 points. Each test calls resourceTrends and captures the one
 * MetricQueryParams handed to metricService.querySeries, then checks its labels, metrics, start
 * and step. Rejected label sets must throw before any query is sent.
 */
package com.veldevel.ocp.obops.internal.resource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.groups.Tuple.tuple;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.ob.ObPropertyManager;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * A trend query is always scoped to its cluster: given cluster labels must match it, missing ones are added.
 */
class ResourceTrendLabelsTest {

    /**
     * The start falls at 10:30 rather than on the hour, so a test can show that the query start is
     * cut back to 10:00.
     */
    private static final OffsetDateTime START = OffsetDateTime.of(2024, 5, 1, 10, 30, 0, 0, ZoneOffset.UTC);

    /**
     * JUnit 5 makes a new test instance for each test method by default, so this mock is fresh for
     * each test. That is why verify in query sees only that test's single call.
     */
    private final MetricService metricService = mock(MetricService.class);
    /**
     * Built without Spring, so none of its dependencies exist until the constructor sets them by
     * reflection.
     */
    private final ClusterResourceTrendServiceImpl service = new ClusterResourceTrendServiceImpl();

    /**
     * Runs once per test instance and wires the service before any test body calls it.
     */
    ResourceTrendLabelsTest() {
        ObPropertyManager properties = mock(ObPropertyManager.class);
        // The point cap decides the step: a longer range or a smaller cap gives a coarser
        // interval.
        when(properties.getResourceTrendMaxPoint()).thenReturn(24);
        ClusterDaoManager dao = mock(ClusterDaoManager.class);
        ObClusterOverview overview = new ObClusterOverview();
        overview.setName("Prod");
        overview.setObClusterId(1001L);
        // Only cluster id 1 is stubbed; any other id would get the mock's default null.
        when(dao.nullSafeGetClusterOverview(1L)).thenReturn(overview);
        // The strings must match the private field names in the service exactly;
        // ReflectionTestUtils fails when no such field exists.
        ReflectionTestUtils.setField(service, "obPropertyManager", properties);
        ReflectionTestUtils.setField(service, "metricService", metricService);
        ReflectionTestUtils.setField(service, "clusterDaoManager", dao);
    }

    /**
     * Asks for a two-day trend of two comma-separated metrics, grouped by svr_ip, with labels
     * given as "key:value" pairs separated by commas. verify with its default of one call fails if
     * the service queried zero times or more than once.
     */
    private MetricQueryParams query(String labels) {
        service.resourceTrends(1L, START, START.plusDays(2), "cpu_total,cpu_assigned", "svr_ip", labels);
        ArgumentCaptor<MetricQueryParams> captor = ArgumentCaptor.forClass(MetricQueryParams.class);
        verify(metricService).querySeries(captor.capture());
        return captor.getValue();
    }

    @Test
    void missingClusterLabelsAreAddedAndTheRangeIsHourly() {
        // Only a server label is given, so both cluster labels have to be filled in from the
        // mocked overview.
        MetricQueryParams params = query("svr_ip:10.0.0.1");
        // The cluster id label holds the number as a string, "1001", next to the name taken from
        // the overview.
        assertThat(params.getPrometheusLabels()).extracting(OcpPrometheusLabel::getLabelKey, OcpPrometheusLabel::getLabelValue)
                .containsExactlyInAnyOrder(tuple("svr_ip", "10.0.0.1"), tuple("ob_cluster_name", "Prod"),
                        tuple("ob_cluster_id", "1001"));
        // The comma-separated metric string is split in its given order.
        assertThat(params.getMetrics()).containsExactly("cpu_total", "cpu_assigned");
        // START.withMinute(0) is 10:00, so the range begins on the whole hour that holds 10:30.
        assertThat(params.getStartTime()).isEqualTo(START.withMinute(0));
        // 49 hours in at most 24 points: a 3-hour step
        assertThat(params.getInterval()).isEqualTo(3 * 3600L);
        // The minimum step is the same 10800 seconds as the interval, so the series cannot come
        // back at a finer step than the one computed.
        assertThat(params.getMinStep()).isEqualTo(3 * 3600L);
    }

    @Test
    void matchingClusterLabelsIgnoringCaseAreKeptAsGiven() {
        // "prod" differs from the overview's "Prod" only in case, so it is accepted. The id
        // matches too, so nothing is added.
        MetricQueryParams params = query("ob_cluster_name:prod,ob_cluster_id:1001");
        // Exactly two values, in the order given, show that a matching label keeps its given
        // spelling and gets no second copy.
        assertThat(params.getPrometheusLabels()).extracting(OcpPrometheusLabel::getLabelValue).containsExactly("prod", "1001");
    }

    @Test
    void anotherClustersLabelsAreRejected() {
        // The name check runs on the given labels before any metric call. Its message names both
        // the given and the expected cluster name.
        assertThatThrownBy(() -> service.resourceTrends(1L, START, START.plusDays(1), "cpu_total", null, "ob_cluster_name:test"))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("given cluster_name [test], expect [Prod]");
        // The id is compared as well: 1002 against the overview's 1001 fails with its own message.
        assertThatThrownBy(() -> service.resourceTrends(1L, START, START.plusDays(1), "cpu_total", null, "ob_cluster_id:1002"))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("given ob_cluster_id [1002], expect [1001]");
        // Neither rejected call may reach the metric service.
        verify(metricService, never()).querySeries(any());
    }
}
