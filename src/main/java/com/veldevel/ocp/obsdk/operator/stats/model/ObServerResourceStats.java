package com.veldevel.ocp.obsdk.operator.stats.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The resource capacity of one server, its data disk in use and the partition replicas it holds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObServerResourceStats {

    private String svrIp;

    private Integer svrPort;

    private String zone;

    private Double cpuCapacity;

    private Long memCapacityByte;

    private Long dataDiskCapacityByte;

    private Long dataDiskInUseByte;

    private Long partitionCount;
}
