package com.veldevel.ocp.obops.cluster.constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Holds the logger for multi-cluster status sync messages. */
public final class ClusterSyncStatus {

    public static final Logger SyncCluster = LoggerFactory.getLogger("SyncCluster");

    private ClusterSyncStatus() {}
}
