package com.veldevel.ocp.core.common;

import com.veldevel.ocp.core.mc.management.model.OcpCluster;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The platform instance (OCP cluster) that manages an object, as shown with it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpClusterView {

    private Long id;

    private String address;

    public static OcpClusterView of(OcpCluster ocpCluster) {
        if (ocpCluster == null) {
            return null;
        }
        return new OcpClusterView(ocpCluster.getId(), ocpCluster.getAddress());
    }
}
