/*
 * The compaction state of one zone for one version: status, start and end, duration in seconds,
 * whether it timed out, and its busiest servers.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;
import java.time.OffsetDateTime;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ZoneCompaction {

    private Long clusterId;
    private String zoneName;
    private Long version;
    private ObCompactionStatus status;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private Long durationSeconds;
    private Boolean compactionTimeout;
    private PerformanceTop performanceTop;
}
