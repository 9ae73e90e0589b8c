/*
 * Scenarios that are watched; DELETE_SERVER is the single one defined.
 */
package com.veldevel.ocp.core.constant.ob.cluster;

public enum WatchedScenario {
    DELETE_SERVER
}
