/*
 * One callback: the resources of a cluster, and of a tenant id, have changed.
 */
package com.veldevel.ocp.obops.helper;

public interface OcpCacheHelper {

    void clusterResourceChanged(Long clusterId, Long tenantId);
}
