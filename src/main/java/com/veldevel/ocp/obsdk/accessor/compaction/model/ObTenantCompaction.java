/*
 * Carries one tenant's major compaction state as a Lombok data object with a builder; SCNs are
 * Longs and times carry their offset.
 */
package com.veldevel.ocp.obsdk.accessor.compaction.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The major compaction state of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTenantCompaction {

    private Long tenantId;

    private Long frozenScn;

    private Long broadcastScn;

    private Long lastScn;

    /** IDLE or COMPACTING */
    private String status;

    /**
     * Boxed flags: null is possible and distinct from false.
     */
    private Boolean error;

    private Boolean suspend;

    private String info;

    private OffsetDateTime startTime;

    private OffsetDateTime lastFinishTime;
}
