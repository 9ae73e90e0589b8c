// Stand-in for the managed ob cluster: hands out accessors logged in to one tenant (by metadb
// tenant id) of an in-memory cluster: the tenant mode's super user unless a user is given, with the
// stored password unless one is given. Logins that must connect at once are checked against the
// tenant's users in the model.
package com.veldevel.ocp.stub.ob;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.profile.exception.CredentialMissingException;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StubObAccessorFactory implements ObAccessorFactory {

    @Autowired
    private StubObClusters clusters;

    @Override
    public ObAccessor createObAccessor(Long tenantId) {
        return createObAccessor(clusters.tenantEntity(tenantId));
    }

    @Override
    public ObAccessor createObAccessor(ObTenantEntity tenant) {
        return accessor(tenant, superUser(tenant));
    }

    @Override
    public ObAccessor createObAccessor(Long tenantId, String dbUser) {
        ObTenantEntity tenant = clusters.tenantEntity(tenantId);
        return accessor(tenant, dbUser == null ? superUser(tenant) : dbUser);
    }

    @Override
    public ObAccessor createObAccessor(Long tenantId, String dbUser, String password) {
        ObTenantEntity tenant = clusters.tenantEntity(tenantId);
        String user = dbUser == null ? superUser(tenant) : dbUser;
        connect(tenant, user, password, ConnectionMode.DIRECT);
        return accessor(tenant, user);
    }

    @Override
    public ObAccessor tryGetObAccessor(Long tenantId) {
        return tryGetObAccessor(tenantId, ConnectionMode.DIRECT);
    }

    @Override
    public ObAccessor tryGetObAccessor(Long tenantId, ConnectionMode connectionMode) {
        ObTenantEntity tenant = clusters.tenantEntity(tenantId);
        String user = superUser(tenant);
        String clusterName = tenant.getObCluster().getName();
        String password = clusters.storedPassword(clusterName, tenant.getName(), user);
        if (password == null) {
            throw new CredentialMissingException(clusterName, tenant.getName(), user);
        }
        connect(tenant, user, password, connectionMode);
        return accessor(tenant, user);
    }

    @Override
    public StandbyAccessor createStandbyAccessor(Long tenantId) {
        return createObAccessor(tenantId).standby();
    }

    private ObAccessor accessor(ObTenantEntity tenant, String user) {
        StubObCluster c = clusters.get(tenant.getClusterId());
        c.run(() -> c.login(tenant.getName(), user));
        return new StubObAccessor(c, tenant.getName(), user);
    }

    /** The tenant must exist, have a leader (be reachable) and accept the login. */
    private void connect(ObTenantEntity tenant, String user, String password, ConnectionMode mode) {
        StubObCluster c = clusters.get(tenant.getClusterId());
        c.run(() -> {
            StubObTenant t = c.tenants.get(tenant.getName());
            String reason = t == null ? "Unknown tenant '" + tenant.getName() + "'"
                    : !t.alive ? "tenant '" + tenant.getName() + "' has no server in service"
                    : !t.checkPassword(user, password) ? "Access denied for user '" + user + "@" + tenant.getName() + "'"
                    : null;
            if (reason != null) {
                throw refused(c, t, tenant.getName(), user, mode, reason);
            }
        });
    }

    /** A connection to the tenant refused for the reason: unknown or without a leader, else a wrong login. */
    static ConnectorInitFailedException refused(StubObCluster c, StubObTenant t, String tenantName, String user,
            ConnectionMode mode, String reason) {
        StubObCluster.Server s = t == null ? null : t.leader();
        ConnectProperties p = ConnectProperties.builder().connectionMode(mode)
                .address(s == null ? null : s.ip).port(s == null ? null : s.sqlPort).clusterName(c.name)
                .obClusterId(c.obClusterId).tenantName(tenantName).username(user).build();
        return new ConnectorInitFailedException(p, new SQLException(reason, t == null || !t.alive ? "08001"
                : "28000", t == null || !t.alive ? 2013 : 1045));
    }

    private static String superUser(ObTenantEntity tenant) {
        return (tenant.getMode() == null ? TenantMode.MYSQL : tenant.getMode()).getSuperUser();
    }
}
