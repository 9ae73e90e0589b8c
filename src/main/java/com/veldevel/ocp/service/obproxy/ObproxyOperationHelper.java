package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

/**
 * Version rules of proxy clusters.
 */
public final class ObproxyOperationHelper {

    private ObproxyOperationHelper() {
    }

    /** Whether every proxy of the cluster is 4.0 or later (by the cluster's lowest version). */
    public static boolean isAfterObProxy4(ObproxyClusterEntity cluster) {
        return cluster.getMinVersion() != null && ObSdkUtils.versionAfter(cluster.getMinVersion(), "4.0.0");
    }
}
