package com.veldevel.ocp.core.model.obproxy;

import com.veldevel.ocp.core.common.OcpClusterView;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A proxy cluster linked to an ob cluster, with the platform cluster that manages it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyCluster {

    private Long id;
    private String name;
    private OcpClusterView ocpCluster;
}
