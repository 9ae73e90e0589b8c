package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.MViewOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.SessionOperator;
import com.veldevel.ocp.obsdk.operator.StatsOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;

/**
 * Operators on a cluster's sys tenant, connected as the platform's own monitoring user, for
 * background reads and syncs.
 */
public interface SystemObOperatorFactory {

    /** The sys tenant user these operators log in as. */
    String getDbUser();

    ObOperator createObOperator(Long clusterId);

    ClusterOperator createClusterOperator(Long clusterId);

    TenantOperator createTenantOperator(Long clusterId);

    ParameterOperator createParameterOperator(Long clusterId);

    ResourceOperator createResourceOperator(Long clusterId);

    ArbitrationOperator createArbitrationOperator(Long clusterId);

    StatsOperator createStatsOperator(Long clusterId);

    MViewOperator createMViewOperator(Long clusterId);

    SessionOperator createSessionOperator(Long clusterId);
}
