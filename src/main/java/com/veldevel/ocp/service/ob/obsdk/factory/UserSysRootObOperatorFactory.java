package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;

/**
 * Operators connected as root of the sys tenant.
 */
public interface UserSysRootObOperatorFactory {

    /** The cluster that holds the platform's own metadb. */
    ObOperator getMetaClusterOperator();

    ObOperator createObOperator(Long clusterId);

    ClusterOperator createClusterOperator(Long clusterId);
}
