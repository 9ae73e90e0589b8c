/*
 * Identifies a proxy cluster by its platform cluster id and local proxy cluster id, and carries
 * its name.
 */
package com.veldevel.ocp.core.mc.operation.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The multi-cluster record of a proxy cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McObProxyCluster {

    private Long ocpClusterId;
    private Long obproxyClusterId;
    private String name;
}
