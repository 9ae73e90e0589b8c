/*
 * Filters for an audit trail query as public mutable fields: cluster, tenant, time window, user
 * and action.
 */
package com.veldevel.ocp.obops.audit.param;

import java.time.OffsetDateTime;

public class ObAuditTrailQueryRequest {

    public Long clusterId;
    public Long tenantId;
    public OffsetDateTime startTime;
    public OffsetDateTime endTime;
    public String username;
    public String actionName;
}
