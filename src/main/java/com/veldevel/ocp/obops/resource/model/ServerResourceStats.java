/*
 * Resource figures of one server at a timestamp, found by zone, ip and port: CPU, memory and disk
 * totals and their use. The partition count is a primitive long, so it defaults to zero rather
 * than null.
 */
package com.veldevel.ocp.obops.resource.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerResourceStats {

    private Long timestamp;
    private String zone;
    private String ip;
    private Integer port;
    private Double cpuTotal;
    private Double cpuAssigned;
    private Long memoryTotalByte;
    private Long memoryAssignedByte;
    private Long diskTotalByte;
    private Long dataDiskUsedByte;
    private long partitionCount;
}
