package com.veldevel.ocp.obops.tenant.model;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource pool of a tenant: its zones, unit count and the unit config (size) of its units.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResourcePool {

    private Long id;
    private String name;
    private List<String> zoneList;
    private Long unitCount;
    private String unitConfigName;
    private Double maxCpu;
    private Double minCpu;
    private Long memorySize;
    private Long logDiskSize;
}
