package com.veldevel.ocp.obsdk.operator;

/**
 * Settings the cluster keeps for the management platform.
 */
public interface OcpConfigOperator {

    /**
     * The password of the proxyro user the cluster has configured for its proxies, null if none.
     */
    String getProxyroPasswd();
}
