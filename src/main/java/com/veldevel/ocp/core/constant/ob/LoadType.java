package com.veldevel.ocp.core.constant.ob;

/**
 * Workload type a cluster or tenant is tuned for.
 */
public enum LoadType {
    EXPRESS_OLTP,
    COMPLEX_OLTP,
    OLAP,
    HTAP,
    KV
}
