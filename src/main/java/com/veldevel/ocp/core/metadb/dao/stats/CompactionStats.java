package com.veldevel.ocp.core.metadb.dao.stats;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The average major compaction duration of a cluster over a period.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CompactionStats {

    private Long clusterId;

    private String clusterName;

    private Long obClusterId;

    /**
     * Finished compactions counted.
     */
    private Integer compactionCount;

    private Double avgDurationSeconds;
}
