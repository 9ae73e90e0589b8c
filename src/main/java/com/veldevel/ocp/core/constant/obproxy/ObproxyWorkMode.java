package com.veldevel.ocp.core.constant.obproxy;

/**
 * How a proxy cluster finds its ob clusters.
 */
public enum ObproxyWorkMode {
    CONFIG_URL
}
