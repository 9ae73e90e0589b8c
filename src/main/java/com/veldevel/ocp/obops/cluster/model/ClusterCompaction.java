/*
 * Describes one major compaction round of a cluster: its version, status, freeze reason and times,
 * partition progress and estimated end, with a breakdown by zone.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClusterCompaction {

    private Long id;
    private Long clusterId;
    private Long version;
    private ObCompactionStatus status;
    private String freezeReason;
    private OffsetDateTime frozenTime;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private Long broadcastVersion;
    private Long frozenVersion;
    private Long partitionCount;
    private Long compactedPartitionCount;
    private Integer completePercent;
    private OffsetDateTime estimatedEndTime;
    /**
     * Starts empty, so a compaction built by the no-args constructor has no zones rather than
     * null; the all-args constructor replaces it with whatever is passed.
     */
    private List<ZoneCompaction> zones = new ArrayList<>();
}
