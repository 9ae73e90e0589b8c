/*
 * Statuses of a tenant as the platform keeps them, with a check for the ones that mark an
 * operation under way.
 */
package com.veldevel.ocp.core.constant.ob.tenant;

public enum TenantStatus {
    CREATING,
    NORMAL,
    OPERATING,
    MODIFYING,
    CLONING,
    RESTORING,
    FAILOVER,
    SWITCHOVER,
    DISCONNECTING,
    TDE_ENABLING,
    UNAVAILABLE,
    MOVED_OUT;

    public String getValue() {
        return name();
    }

    /** True while an operation on the tenant is under way. */
    public boolean isInOperation() {
        // NORMAL, UNAVAILABLE and MOVED_OUT fall through to default and count as settled; a new
        // constant counts as settled too unless it is added to these cases.
        switch (this) {
            case CREATING:
            case OPERATING:
            case MODIFYING:
            case CLONING:
            case RESTORING:
            case FAILOVER:
            case SWITCHOVER:
            case DISCONNECTING:
            case TDE_ENABLING:
                return true;
            default:
                return false;
        }
    }
}
