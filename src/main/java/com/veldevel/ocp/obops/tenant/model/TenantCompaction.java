/*
 * Holds the state of a tenant's current major compaction: its SCNs, status, error and suspend
 * flags, and its start and last finish times.
 */
package com.veldevel.ocp.obops.tenant.model;

import java.time.OffsetDateTime;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The current major compaction of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantCompaction {

    private Long tenantId;
    private Long obTenantId;
    private Long frozenScn;
    private Long broadcastScn;
    private Long lastScn;
    private String status;
    private Boolean error;
    private Boolean suspend;
    private String errorInfo;
    private OffsetDateTime startTime;
    private OffsetDateTime lastFinishTime;
}
