package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A tenant as the cluster reports it. Fields a query did not read stay null.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTenant {

    private Long tenantId;

    private String tenantName;

    private TenantType tenantType;

    /** MYSQL or ORACLE */
    private String tenantMode;

    /** The tenant's own status, e.g. NORMAL, CREATING, RESTORE. */
    private String status;

    private String primaryZone;

    private String locality;

    private Long collationType;

    /** Seconds since the tenant was created. */
    private Long existSeconds;

    @Getter(AccessLevel.NONE)
    private Boolean locked;

    @Getter(AccessLevel.NONE)
    private Boolean readonly;

    private TenantArbitrationStatus arbitrationServiceStatus;

    private TenantServiceName serviceName;

    // primary/standby
    private TenantRole tenantRole;

    private TenantSwitchoverStatus switchoverStatus;

    private TenantProtectionMode protectionMode;

    private TenantProtectionMode protectionLevel;

    private RestoreDataMode restoreDataMode;

    private Long syncScn;

    private Long readableScn;

    private Long recoveryUntilScn;

    public Boolean isLocked() {
        return locked;
    }

    public Boolean isReadonly() {
        return readonly;
    }
}
