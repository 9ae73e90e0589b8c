package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Services that need a JVM environment on the ob servers.
 */
public enum JvmEnvServiceType {
    MYSQL_PLUGIN("MySQL plugin");

    private final String description;

    JvmEnvServiceType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
