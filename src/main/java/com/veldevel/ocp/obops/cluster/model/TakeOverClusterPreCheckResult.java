/*
 * Carries what a take-over pre-check found about a cluster: its name, cluster id and type, and a
 * primary cluster id.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TakeOverClusterPreCheckResult {

    private String clusterName;
    private Long obClusterId;
    private ObClusterType clusterType;
    private Long primaryObClusterId;
}
