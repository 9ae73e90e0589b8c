package com.veldevel.ocp.core.constant.ob.tenant;

/**
 * Values of the tenant parameter zone_deploy_mode.
 */
public enum ZoneDeployMode {
    HOMO("homo"),
    HETERO("hetero");

    private final String value;

    ZoneDeployMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The mode of a parameter value, any case; null when unknown. */
    public static ZoneDeployMode fromValue(String value) {
        for (ZoneDeployMode mode : values()) {
            if (mode.value.equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return null;
    }
}
