package com.veldevel.ocp.obsdk.connector;

/**
 * How a connection reaches an ob server: straight to a server's SQL port, or through a proxy.
 */
public enum ConnectionMode {
    DIRECT,
    PROXY;

    public static ConnectionMode fromValue(String value) {
        for (ConnectionMode mode : values()) {
            if (mode.name().equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return DIRECT;
    }
}
