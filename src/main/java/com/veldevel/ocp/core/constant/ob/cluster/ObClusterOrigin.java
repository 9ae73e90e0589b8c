package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * How a cluster came under management.
 */
public enum ObClusterOrigin {
    CREATED
}
