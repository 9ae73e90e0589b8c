/*
 * Declares collecting a ClusterCompaction for one cluster by id.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.obops.cluster.model.ClusterCompaction;

public interface CompactionCollectService {

    ClusterCompaction collectForObCluster(Long clusterId);
}
