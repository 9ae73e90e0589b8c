/*
 * Holds the state of the cluster-wide major compaction round as versions, a freeze time, a status
 * and an error flag.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The cluster-wide major compaction round.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObClusterCompaction {

    private Long frozenVersion;

    private OffsetDateTime frozenTime;

    private Long globalBroadcastVersion;

    private Long lastMergedVersion;

    /** IDLE or MERGING */
    private String mergeStatus;

    /**
     * True when the round reported an error, read together with mergeStatus.
     */
    private Boolean mergeError;
}
