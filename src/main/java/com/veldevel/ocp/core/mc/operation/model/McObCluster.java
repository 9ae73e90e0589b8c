package com.veldevel.ocp.core.mc.operation.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The multi-cluster record of an ob cluster: which platform cluster manages it (ocpClusterId) and
 * under which local id (ocpObClusterId).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McObCluster {

    private Long ocpClusterId;
    private Long obClusterId;
    private String obClusterName;
    private Long ocpObClusterId;
    private ObClusterType type;
    private String architecture;
    private String obVersion;
    private String rootserverJson;
    /** Set while an operation holds the cluster. */
    private Long lockerId;
}
