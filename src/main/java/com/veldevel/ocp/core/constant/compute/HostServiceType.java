package com.veldevel.ocp.core.constant.compute;

/**
 * Services that can be placed on a host.
 */
public enum HostServiceType {
    OB_CLUSTER,
    ARBITRATION;

    public String getValue() {
        return name();
    }
}
