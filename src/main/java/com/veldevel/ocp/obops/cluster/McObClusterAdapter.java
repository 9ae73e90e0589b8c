/*
 * Declares cluster-level lookups: an ObOperator for a named cluster and database user, a primary
 * cluster's sys password, and the current OcpCluster.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.obsdk.operator.ObOperator;

public interface McObClusterAdapter {

    ObOperator createObOperator(String clusterName, Long obClusterId, String dbUser);

    String getPrimaryClusterSysPassword(String clusterName, String username);

    OcpCluster getCurrentOcpCluster();
}
