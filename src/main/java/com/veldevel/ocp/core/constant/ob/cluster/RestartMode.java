package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * How servers are restarted.
 */
public enum RestartMode {
    ROLLING;

    public String getValue() {
        return name();
    }
}
