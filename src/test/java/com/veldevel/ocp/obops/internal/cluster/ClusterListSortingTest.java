/*
 * Checks how ClusterSortUtils.sortClusterInfo orders a fixed list of three clusters. Each test
 * copies the list, sorts the copy by a Spring Data Sort and compares the resulting names. The
 * fixture mixes version strings of different lengths and includes a cluster with no resource
 * stats.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.resource.model.ClusterResourceStats;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Sort;

/** The cluster list is sorted by one property of the requested sort. */
class ClusterListSortingTest {

    /**
     * Every cluster gets a CPU total of 10.0, so the assigned figure reads as a share: 2.0 is 20%
     * and 8.0 is 80%. A null leaves the resource stats unset.
     */
    private static ClusterInfo cluster(String name, String version, Double cpuAssigned) {
        ClusterInfo c = new ClusterInfo();
        c.setName(name);
        c.setObVersion(version);
        if (cpuAssigned != null) {
            ClusterResourceStats stats = new ClusterResourceStats();
            stats.setCpuTotal(10.0);
            stats.setCpuAssigned(cpuAssigned);
            c.setResourceStats(stats);
        }
        return c;
    }

    /**
     * The copy is needed because List.of gives a list that cannot be changed, and the sort works
     * on the list it is given.
     */
    private static List<String> sorted(List<ClusterInfo> clusters, Sort sort) {
        List<ClusterInfo> list = new ArrayList<>(clusters);
        ClusterSortUtils.sortClusterInfo(list, sort);
        return list.stream().map(ClusterInfo::getName).collect(Collectors.toList());
    }

    private final List<ClusterInfo> clusters = List.of(cluster("b", "4.2.1.0", 2.0), cluster("a", "4.10.0.0", null),
            cluster("c", "3.1.5", 8.0));

    @Test
    void unsortedKeepsOrderAndNamesSortBothWays() {
        assertThat(sorted(clusters, Sort.unsorted())).containsExactly("b", "a", "c");
        assertThat(sorted(clusters, Sort.by("name"))).containsExactly("a", "b", "c");
        // Names are distinct, so the second order never decides and the result is plain descending
        // name order.
        assertThat(sorted(clusters, Sort.by(Sort.Order.desc("name"), Sort.Order.asc("obVersion"))))
                .containsExactly("c", "b", "a");
    }

    @Test
    void versionsCompareAsVersionsNotText() {
        assertThat(sorted(clusters, Sort.by("obVersion"))).containsExactly("c", "b", "a");
    }

    @Test
    void missingResourceFiguresStayLastInBothDirections() {
        // Ascending gives b (20%) then c (80%), and descending puts c first. Cluster a has no
        // stats and is last both times.
        assertThat(sorted(clusters, Sort.by("cpuAssignedPercent"))).containsExactly("b", "c", "a");
        assertThat(sorted(clusters, Sort.by(Sort.Order.desc("cpuAssignedPercent")))).containsExactly("c", "b", "a");
    }

    @Test
    void unknownPropertyIsRejected() {
        assertThatThrownBy(() -> sorted(clusters, Sort.by("foo"))).isInstanceOf(IllegalArgumentException.class)
                .extracting(e -> ((IllegalArgumentException) e).getErrorCode())
                .isEqualTo(ErrorCodes.COMMON_SORT_PROPERTY_UNSUPPORTED);
    }
}
