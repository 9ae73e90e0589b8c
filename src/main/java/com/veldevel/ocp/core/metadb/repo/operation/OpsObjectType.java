/*
 * Kinds of objects whose status transitions are recorded, stored by constant name.
 */
package com.veldevel.ocp.core.metadb.repo.operation;

public enum OpsObjectType {
    ARBITRATION_SERVICE,
    OB_CLUSTER,
    OB_SERVER,
    OB_TENANT,
    OB_ZONE;
}
