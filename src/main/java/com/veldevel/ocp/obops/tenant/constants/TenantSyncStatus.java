package com.veldevel.ocp.obops.tenant.constants;

import com.veldevel.ocp.core.logging.LoggingStatus;

/**
 * Log statuses of the sync of tenants from an ob cluster into the metadb.
 */
@LoggingStatus.Module(num = 647)
public enum TenantSyncStatus implements LoggingStatus {

    /** Free-form messages of the sync; logged with info/warn and their own format. */
    @Desc(num = 1, format = "sync tenant")
    SyncTenant,
    @Desc(num = 2, format = "obsolete tenants detected, tenants={}")
    ObsoleteTenantDetected,
    @Desc(num = 3, level = Level.WARN, format = "delete obsolete tenants, tenants={}")
    DeleteObsoleteTenant,
    @Desc(num = 4, format = "new tenant detected, obTenant={}")
    NewTenantDetected,
    @Desc(num = 5, level = Level.WARN, format = "tenant name mismatch detected, tenantId={}, name={}, obTenantName={}")
    TenantNameMismatchDetected,
    @Desc(num = 6, format = "update tenant status, tenantId={}, from={}, to={}")
    UpdateTenantStatus,
    @Desc(num = 7, format = "update tenant status by job, tenantId={}, job={}, from={}, to={}")
    UpdateTenantStatusByJob,
}
