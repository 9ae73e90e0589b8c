/*
 * Kinds of resources that a tag can be attached to.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

public enum TagResourceType {
    ARBITRATION,
    OB_CLUSTER,
    OB_TENANT;
}
