/*
 * Marks a cluster as the primary or a standby, with no behaviour.
 */
package com.veldevel.ocp.core.constant.ob.cluster;

public enum ObClusterType {
    PRIMARY,
    STANDBY
}
