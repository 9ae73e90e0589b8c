package com.veldevel.ocp.core.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings of the platform cluster this instance belongs to.
 */
@Component
public class OcpClusterProperty {

    /** Several platform clusters sharing management of ob clusters (multi-cluster mode). */
    @Value("${ocp.multi-cluster.enabled:false}")
    private boolean multiClusterModeEnabled;

    public boolean isMultiClusterModeEnabled() {
        return multiClusterModeEnabled;
    }
}
