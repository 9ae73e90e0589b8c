// Stand-in for the managed ob cluster: access to one in-memory cluster through its sys tenant,
// grouped by area, plus the settings the cluster keeps for the platform.
package com.veldevel.ocp.stub.ob;

import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.OcpConfigOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;

public class StubObOperator implements ObOperator, OcpConfigOperator {

    private final StubObCluster c;

    StubObOperator(StubObCluster c) {
        this.c = c;
    }

    @Override
    public ClusterOperator cluster() {
        return new StubClusterOperator(c);
    }

    @Override
    public TenantOperator tenant() {
        return new StubTenantOperator(c);
    }

    @Override
    public ParameterOperator parameter() {
        return new StubParameterOperator(c);
    }

    @Override
    public ResourceOperator resource() {
        return new StubResourceOperator(c);
    }

    @Override
    public ArbitrationOperator arbitration() {
        return new StubArbitrationOperator(c);
    }

    @Override
    public OcpConfigOperator ocpConfig() {
        return this;
    }

    /** The password of the sys tenant's proxyro user, null while the cluster has none. */
    @Override
    public String getProxyroPasswd() {
        return c.call(() -> {
            StubObTenant.User u = c.sysTenant().users.get("proxyro");
            return u == null ? null : u.password;
        });
    }
}
