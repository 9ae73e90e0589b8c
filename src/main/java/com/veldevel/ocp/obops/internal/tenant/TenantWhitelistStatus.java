/*
 * Declares the numbered log statuses for tenant whitelist work in module 648. Each constant pairs
 * a number with a message format whose {} placeholders are filled in argument order. The codes
 * fall into groups: cluster-wide sync (1–4), removal of the OCP server IP (101), default whitelist
 * refresh (111), user whitelist changes (201–203) and real whitelist changes (301–302).
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.veldevel.ocp.core.logging.LoggingStatus;

@LoggingStatus.Module(num = 648)
public enum TenantWhitelistStatus implements LoggingStatus {

    @Desc(num = 1, format = "sync all tenant whitelist start, clusterId={}")
    SYNC_ALL_TENANT_WHITELIST_START,
    @Desc(num = 2, format = "sync all tenant whitelist done, clusterId={}")
    SYNC_ALL_TENANT_WHITELIST_DONE,
    @Desc(num = 3, format = "sync all tenant whitelist skipped, clusterId={}")
    SYNC_ALL_TENANT_WHITELIST_SKIPPED,
    /**
     * Only this constant sets a level explicitly, WARN, and it takes a second argument for the
     * error message.
     */
    @Desc(num = 4, level = LoggingStatus.Level.WARN, format = "sync all tenant whitelist failed, clusterId={}, error message={}")
    SYNC_ALL_TENANT_WHITELIST_FAILED,

    @Desc(num = 101, format = "delete ocp server ip from all tenant real whitelist done, clusterId={}, ocpServerIp={}")
    DELETE_OCP_SERVER_IP_FROM_ALL_TENANT_WHITELIST_DONE,

    @Desc(num = 111, format = "default whitelist refreshed, defaultWhitelist={}")
    DEFAULT_WHITELIST_REFRESHED,

    @Desc(num = 201, format = "user whitelist calculated, tenantId={}, realWhitelist={}, defaultWhitelist={}, userWhitelist={}")
    USER_WHITELIST_CALCULATED,
    @Desc(num = 202, format = "user whitelist updated, tenantId={}, userWhitelist={}")
    USER_WHITELIST_UPDATED,
    @Desc(num = 203, format = "user whitelist deleted, tenantId={}")
    USER_WHITELIST_DELETED,

    @Desc(num = 301, format = "real whitelist modified, tenantId={}, realWhitelist={}")
    REAL_WHITELIST_MODIFIED,
    /**
     * The argument order differs from USER_WHITELIST_CALCULATED: user before default before real,
     * so callers must pass values in this order.
     */
    @Desc(num = 302, format = "real whitelist calculated, tenantId={}, userWhitelist={}, defaultWhitelist={}, realWhitelist={}")
    REAL_WHITELIST_CALCULATED,
}
