package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.SqlExecuteOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;

/**
 * Operators on a cluster's sys tenant, connected for operations started by the logged-in user.
 */
public interface UserObOperatorFactory {

    ObOperator createObOperator(Long clusterId);

    /** Like createObOperator, but connects at once and throws when the cluster cannot be reached. */
    ObOperator tryGetObOperator(Long clusterId);

    ClusterOperator createClusterOperator(Long clusterId);

    TenantOperator createTenantOperator(Long clusterId);

    ParameterOperator createParameterOperator(Long clusterId);

    ResourceOperator createResourceOperator(Long clusterId);

    ArbitrationOperator createArbitrationOperator(Long clusterId);

    SqlExecuteOperator createSqlExecuteOperator(Long clusterId);
}
