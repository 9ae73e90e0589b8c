/*
 * Reports one server's latest major compaction as a Lombok data class, holding the compaction
 * version, its start and finish times, and its total and merged partition counts.
 */
package com.veldevel.ocp.obsdk.operator.stats.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The latest major compaction of one server.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObServerCompaction {

    private String svrIp;

    private Integer svrPort;

    private String zone;

    private Long version;

    private OffsetDateTime startTime;

    private OffsetDateTime finishTime;

    private Long totalPartitionCount;

    private Long mergedPartitionCount;
}
