/*
 * Sorts a list of cluster info objects in place by the first order of a Spring Data Sort. The
 * public method builds a comparator from that order's property and direction. Basic fields get a
 * plain natural or reversed order. The values derived from resource stats get a nulls-last order,
 * and small getters compute those values on each comparison.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.resource.model.ClusterResourceStats;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.springframework.data.domain.Sort;

public class ClusterSortUtils {
    public static void sortClusterInfo(List<ClusterInfo> clusters, Sort sort) {
        // An unsorted Sort leaves the list in its given order; this check has to come first
        // because the comparator builder rejects unsorted input.
        if (sort.isUnsorted()) {
            return;
        }
        Comparator<ClusterInfo> comparator = getClusterComparator(sort);
        clusters.sort(comparator);
    }

    private static Comparator<ClusterInfo> getClusterComparator(Sort sort) {
        Validate.isTrue(sort.isSorted());
        // Only the first order is read; any further orders in the Sort are ignored, so equal keys
        // get no secondary tie-break.
        Sort.Order order = sort.iterator().next();
        String property = order.getProperty();
        boolean desc = order.isDescending();
        switch (property) {
            case "id":
                // Keys for these basic properties get natural or reversed order with no null rule;
                // only the three resource-derived keys below are wrapped with nullsLast.
                return Comparator.comparing(Cluster::getId, comparator(desc));
            case "name":
                return Comparator.comparing(Cluster::getName, comparator(desc));
            case "obClusterId":
                return Comparator.comparing(Cluster::getObClusterId, comparator(desc));
            case "obVersion":
                // Versions are compared as ObVersion objects built from the version string, and
                // new ones are built on every comparison.
                return Comparator.comparing(c -> new ObVersion(c.getObVersion()), comparator(desc));
            case "createTime":
                return Comparator.comparing(Cluster::getCreateTime, comparator(desc));
            case "cpuAssignedPercent":
                return Comparator.comparing(ClusterSortUtils::getCpuAssignedPercent, nullableComparator(desc));
            case "memoryAssignedPercent":
                return Comparator.comparing(ClusterSortUtils::getMemoryAssignedPercent, nullableComparator(desc));
            case "dataDiskUsed":
                return Comparator.comparing(ClusterSortUtils::getDataDiskUsed, nullableComparator(desc));
            default:
                // Any other property name fails with an unsupported-sort-property error that
                // carries the name.
                throw new IllegalArgumentException(ErrorCodes.COMMON_SORT_PROPERTY_UNSUPPORTED, new Object[] {property});
        }
    }

    private static <T extends Comparable<? super T>> Comparator<T> comparator(boolean desc) {
        return desc ? Comparator.reverseOrder() : Comparator.naturalOrder();
    }

    private static <T extends Comparable<? super T>> Comparator<T> nullableComparator(boolean desc) {
        Comparator<T> c = desc ? Comparator.reverseOrder() : Comparator.naturalOrder();
        // nullsLast wraps the comparator after it is reversed, so nulls stay at the end in both
        // directions; e.g. descending [5, null, 9] becomes [9, 5, null].
        return Comparator.nullsLast(c);
    }

    private static Double getCpuAssignedPercent(ClusterInfo cluster) {
        ClusterResourceStats resourceStats = cluster.getResourceStats();
        // A cluster without resource stats yields null and sorts after all clusters that have a
        // value.
        if (resourceStats == null) {
            return null;
        }
        Double cpuTotal = resourceStats.getCpuTotal();
        Double cpuAssigned = resourceStats.getCpuAssigned();
        if (cpuTotal == null || cpuAssigned == null) {
            return null;
        }
        return safeCalcPercent(cpuAssigned, cpuTotal);
    }

    private static Double getMemoryAssignedPercent(ClusterInfo cluster) {
        ClusterResourceStats resourceStats = cluster.getResourceStats();
        if (resourceStats == null) {
            return null;
        }
        Long memoryTotal = resourceStats.getMemoryTotalByte();
        Long memoryAssigned = resourceStats.getMemoryAssignedByte();
        if (memoryTotal == null || memoryAssigned == null) {
            return null;
        }
        return safeCalcPercent(memoryAssigned, memoryTotal);
    }

    private static Long getDataDiskUsed(ClusterInfo cluster) {
        ClusterResourceStats resourceStats = cluster.getResourceStats();
        if (resourceStats == null) {
            return null;
        }
        return resourceStats.getDataDiskUsedByte();
    }

    private static double safeCalcPercent(Long divisor, Long dividend) {
        // Returns the first argument times 100 over the second when the second is positive, else
        // 0.0; e.g. 6 assigned of 24 total gives 25.0.
        return dividend > 0 ? divisor * 100.0 / dividend : 0.0;
    }

    private static double safeCalcPercent(Double divisor, Double dividend) {
        // This Double form treats any total of 0.1 or less as zero: 0.02 assigned of 0.05 gives
        // 0.0 rather than 40.0, so such clusters sort among real zero values and not with the
        // nulls.
        return dividend > 0.1 ? divisor * 100 / dividend : 0.0;
    }
}
