package com.veldevel.ocp.obsdk.operator.stats.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How many partitions carry each data version (clusters before 4.0).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PartitionVersionStats {

    private Long dataVersion;

    private Long partitionCount;
}
