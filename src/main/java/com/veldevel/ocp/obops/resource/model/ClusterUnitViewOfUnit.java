/*
 * One resource unit as seen at a timestamp: its tenant, the zone and server (ip and port) it runs
 * on, its unit config name, its minimum and maximum CPU, and its memory and log disk sizes in
 * bytes.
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
public class ClusterUnitViewOfUnit {

    private Long timestamp;
    private Long obUnitId;
    private String tenantName;
    private Long obTenantId;
    private String zone;
    private String svrIp;
    private Integer svrPort;
    private String unitConfigName;
    private Double maxCpu;
    private Double minCpu;
    private Long memorySizeByte;
    private Long logDiskSizeByte;
}
