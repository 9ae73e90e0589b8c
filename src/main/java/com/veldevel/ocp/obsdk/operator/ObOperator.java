package com.veldevel.ocp.obsdk.operator;

/**
 * Access to one ob cluster through its sys tenant, grouped by area.
 */
public interface ObOperator {

    ClusterOperator cluster();

    TenantOperator tenant();

    ParameterOperator parameter();

    ResourceOperator resource();

    ArbitrationOperator arbitration();

    OcpConfigOperator ocpConfig();
}
