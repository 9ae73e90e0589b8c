/*
 * Lists a tenant's switchover states, from NORMAL through the switching, flashback and failover
 * phases.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;

public enum TenantSwitchoverStatus {
    NORMAL,
    SWITCHING_TO_PRIMARY,
    PREPARE_SWITCHING_TO_STANDBY,
    SWITCHING_TO_STANDBY,
    PREPARE_FLASHBACK,
    FLASHBACK,
    FAILOVER_TO_PRIMARY;
}
