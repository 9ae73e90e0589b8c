package com.veldevel.ocp.core.mc.operation.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A proxy cluster of some platform cluster serving an ob cluster (by name and obClusterId).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McObLink {

    private Long ocpClusterId;
    private Long obproxyClusterId;
    private String obClusterName;
    private Long obClusterId;
}
