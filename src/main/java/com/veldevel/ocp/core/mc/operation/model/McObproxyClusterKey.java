package com.veldevel.ocp.core.mc.operation.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identity of a proxy cluster across platform clusters.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McObproxyClusterKey {

    private Long ocpClusterId;
    private Long obproxyClusterId;
}
