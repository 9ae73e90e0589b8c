/*
 * Connection probes for a whole cluster, for its sys tenant with the system user, or for one
 * tenant.
 */
package com.veldevel.ocp.obops.diag;

import com.veldevel.ocp.obops.diag.model.ClusterConnectResult;

public interface ObDiagnoseService {

    ClusterConnectResult tryConnect(Long clusterId);

    ClusterConnectResult.TenantConnectResult trySystemConnectCluster(Long clusterId);

    ClusterConnectResult.TenantConnectResult tryConnectTenant(Long tenantId);
}
