package com.veldevel.ocp.core.mc.management.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A platform instance (OCP cluster) taking part in multi-cluster mode.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpCluster {

    private Long id;

    /** Where the instance is reached, e.g. its site url. */
    private String address;

    private boolean leader;
}
