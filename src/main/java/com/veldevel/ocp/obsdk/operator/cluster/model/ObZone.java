/*
 * Holds one zone's region and idc, its status, and its major compaction versions, times and
 * timeout flag.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A zone with its major compaction state.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObZone {

    private String zone;

    private String region;

    private String idc;

    /**
     * Zone status; addZone leaves it INACTIVE until startZone, and deleteZone needs it INACTIVE
     * and without servers.
     */
    private String status;

    private Long broadcastVersion;

    private Long lastMergedVersion;

    /** IDLE, MERGING, TIMEOUT, ERROR */
    private String mergeStatus;

    private OffsetDateTime mergeStartTime;

    private OffsetDateTime lastMergedTime;

    private Boolean mergeTimeout;
}
