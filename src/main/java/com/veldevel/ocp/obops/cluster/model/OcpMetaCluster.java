/*
 * Identifies a cluster by name and cluster id; it can be made by the builder or either
 * constructor.
 */
package com.veldevel.ocp.obops.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpMetaCluster {

    private String clusterName;
    private Long obClusterId;
}
