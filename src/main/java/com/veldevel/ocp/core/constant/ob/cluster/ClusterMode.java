package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Deployment modes of an ob cluster.
 */
public enum ClusterMode {
    STANDALONE,
    DISTRIBUTED_SHARED_STORAGE;

    /** True for a cluster on shared storage. */
    public static boolean ssMode(ClusterMode mode) {
        return mode == DISTRIBUTED_SHARED_STORAGE;
    }
}
