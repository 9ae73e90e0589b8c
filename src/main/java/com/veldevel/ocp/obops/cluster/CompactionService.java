/*
 * Declares read access to a cluster's compaction records: one record by version, the latest one,
 * or a list of completed ones bounded by a count. Also declares reading and patching the
 * compaction settings, where a patch takes an update model and returns a settings object.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.obops.cluster.model.ClusterCompaction;
import com.veldevel.ocp.obops.cluster.model.ClusterCompactionSettings;
import com.veldevel.ocp.obops.cluster.model.ClusterCompactionUpdateSettings;
import java.util.List;

public interface CompactionService {

    ClusterCompaction getCompactionDetailsByVersion(Long clusterId, Long version);

    ClusterCompaction getLatestCompactionDetails(Long clusterId);

    List<ClusterCompaction> listLatestCompletedCompactions(Long clusterId, Integer compactionCount);

    ClusterCompactionSettings getCompactionSettings(Long clusterId);

    ClusterCompactionSettings patchCompactionSettings(Long clusterId, ClusterCompactionUpdateSettings settings);
}
