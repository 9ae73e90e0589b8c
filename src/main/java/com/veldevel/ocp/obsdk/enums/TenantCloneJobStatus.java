package com.veldevel.ocp.obsdk.enums;

/**
 * Status of a tenant clone job: CLONING while it runs, then one of the final states.
 */
public enum TenantCloneJobStatus {
    CLONING,
    CLONE_SYS_SUCCESS,
    CLONE_SYS_FAILED,
    CLONE_SYS_CANCELED;
}
