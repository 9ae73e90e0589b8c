package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.stats.model.ObServerCompaction;
import com.veldevel.ocp.obsdk.operator.stats.model.ObServerResourceStats;
import com.veldevel.ocp.obsdk.operator.stats.model.PartitionVersionStats;

import java.util.List;

public interface StatsOperator {

    /** Partition count by data version over the cluster (before 4.0). */
    List<PartitionVersionStats> allClusterPartitionVersionStats();

    /** The latest major compaction of each server. */
    List<ObServerCompaction> allServerCompactions();

    /** The resource capacity, data disk use and partition replica count of each server. */
    List<ObServerResourceStats> allServerResourceStats();
}
