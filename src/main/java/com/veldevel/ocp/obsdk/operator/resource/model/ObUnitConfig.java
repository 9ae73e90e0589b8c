/*
 * Describes a unit configuration as a Lombok data class: its id and name with CPU bounds, memory,
 * log and data disk sizes, and IOPS bounds.
 */
package com.veldevel.ocp.obsdk.operator.resource.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObUnitConfig {

    private Long unitConfigId;

    private String name;

    private Double maxCpu;

    private Double minCpu;

    private Long memorySize;

    private Long logDiskSize;

    private Long dataDiskSize;

    private Long maxIops;

    private Long minIops;
}
