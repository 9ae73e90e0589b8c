package com.veldevel.ocp.core.constant.iam;

/**
 * Kinds of resources that access rules are granted on.
 */
public enum ResourceType {
    CLUSTER,
    TENANT,
    ARBITRATION
}
