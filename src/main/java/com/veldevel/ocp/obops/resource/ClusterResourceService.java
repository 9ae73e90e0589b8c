/*
 * Reads the overselling factor set for a cluster, given the cluster's id.
 */
package com.veldevel.ocp.obops.resource;

public interface ClusterResourceService {

    Integer getOversellingFactor(Long clusterId);
}
