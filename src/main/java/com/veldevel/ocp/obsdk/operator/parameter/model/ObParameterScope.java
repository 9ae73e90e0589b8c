/*
 * Names the two levels a parameter applies at: cluster or tenant.
 */
package com.veldevel.ocp.obsdk.operator.parameter.model;

public enum ObParameterScope {
    CLUSTER,
    TENANT;
}
