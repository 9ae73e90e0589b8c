// Stand-in for the managed ob cluster: the base of the accessors that work logged in to one tenant
// of an in-memory cluster; each call runs on the tenant's current state under the cluster's lock, and
// is refused as a connection is while the tenant has no server in service.
package com.veldevel.ocp.stub.ob;

import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.function.Consumer;
import java.util.function.Function;

abstract class StubTenantAccess {

    final StubObCluster c;
    final String tenantName;

    StubTenantAccess(StubObCluster c, String tenantName) {
        this.c = c;
        this.tenantName = tenantName;
    }

    <T> T read(Function<StubObTenant, T> body) {
        return c.call(() -> body.apply(tenant()));
    }

    void write(Consumer<StubObTenant> body) {
        c.run(() -> body.accept(tenant()));
    }

    private StubObTenant tenant() {
        StubObTenant t = c.tenant(tenantName);
        if (!t.alive) {
            throw StubObAccessorFactory.refused(c, t, tenantName, null, ConnectionMode.DIRECT,
                    "tenant '" + tenantName + "' has no server in service");
        }
        return t;
    }

    /** Data a standby replays from its primary cannot be changed on the standby. */
    static void primaryOnly(StubObTenant t) {
        if (t.role != TenantRole.PRIMARY) {
            throw StubObCluster.error(4179, "tenant '%s' is %s: read only", t.name, t.role);
        }
    }
}
