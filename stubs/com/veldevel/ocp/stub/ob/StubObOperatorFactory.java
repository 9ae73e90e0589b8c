// Stand-in for the managed ob cluster: hands out operators on a cluster's sys tenant (for the
// logged-in user, for the platform's monitoring user, as root, or from explicit connect
// properties), all over the in-memory cluster models of StubObClusters.
package com.veldevel.ocp.stub.ob;

import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;
import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.MViewOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ObOperators;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.SessionOperator;
import com.veldevel.ocp.obsdk.operator.SqlExecuteOperator;
import com.veldevel.ocp.obsdk.operator.StatsOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserSysRootObOperatorFactory;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Each operator comes from the in-memory cluster found by id or by address, and no JDBC connection
 * is made. Most entry points first pass the reachable check, which needs some active observer;
 * tryGetObOperator also needs a serving server. A refusal is a ConnectorInitFailedException with
 * SQLState 08001 and code 2013, carrying the first server's address. newObOperator checks the
 * user's password on the named tenant, or on sys when none is named, and fails with 28000/1045. It
 * logs in only after that check passes.
 */
@Component
public class StubObOperatorFactory implements UserObOperatorFactory, SystemObOperatorFactory,
        UserSysRootObOperatorFactory, ObOperators.Provider {

    static final String MONITOR_USER = "ocp_monitor";

    @Autowired
    private StubObClusters clusters;

    @Override
    public String getDbUser() {
        return MONITOR_USER;
    }

    @Override
    public ObOperator createObOperator(Long clusterId) {
        return operator(clusters.get(clusterId), "root");
    }

    @Override
    public ObOperator tryGetObOperator(Long clusterId) {
        StubObCluster c = clusters.get(clusterId);
        c.run(() -> {
            if (c.servers.stream().noneMatch(StubObCluster.Server::serving)) {
                throw refused(c, c.sysName(), "root", "no server of the cluster is serving");
            }
        });
        return operator(c, "root");
    }

    @Override
    public ClusterOperator createClusterOperator(Long clusterId) {
        return createObOperator(clusterId).cluster();
    }

    @Override
    public TenantOperator createTenantOperator(Long clusterId) {
        return createObOperator(clusterId).tenant();
    }

    @Override
    public ParameterOperator createParameterOperator(Long clusterId) {
        return createObOperator(clusterId).parameter();
    }

    @Override
    public ResourceOperator createResourceOperator(Long clusterId) {
        return createObOperator(clusterId).resource();
    }

    @Override
    public ArbitrationOperator createArbitrationOperator(Long clusterId) {
        return createObOperator(clusterId).arbitration();
    }

    @Override
    public StatsOperator createStatsOperator(Long clusterId) {
        return new StubClusterOperator(reachable(clusters.get(clusterId), "root"));
    }

    @Override
    public MViewOperator createMViewOperator(Long clusterId) {
        return new StubClusterOperator(reachable(clusters.get(clusterId), "root"));
    }

    @Override
    public SessionOperator createSessionOperator(Long clusterId) {
        return new StubSessionOperator(reachable(clusters.get(clusterId), "root"), null);
    }

    @Override
    public SqlExecuteOperator createSqlExecuteOperator(Long clusterId) {
        StubObCluster c = reachable(clusters.get(clusterId), "root");
        return new StubSqlExecutor(c, c.sysName(), "root");
    }

    /** The cluster holding the metadb: the one whose server answers at the stand-in's SQL address. */
    @Override
    public ObOperator getMetaClusterOperator() {
        return operator(clusters.byAddress(clusters.sqlHost, clusters.sqlPort, null, null), "root");
    }

    /** Connects at once: the sys tenant must accept the login. */
    @Override
    public ObOperator newObOperator(ConnectProperties p) {
        StubObCluster c = p.getConnectionMode() == ConnectionMode.PROXY && p.getClusterName() != null
                ? clusters.byAddress(null, null, p.getClusterName(), p.getObClusterId())
                : clusters.byAddress(p.getAddress(), p.getPort(), p.getClusterName(), p.getObClusterId());
        String tenant = p.getTenantName() == null ? c.sysName() : p.getTenantName();
        c.run(() -> {
            StubObTenant t = c.tenants.get(tenant);
            if (t == null || !t.checkPassword(p.getUsername(), p.getPassword())) {
                throw new ConnectorInitFailedException(p, new SQLException(
                        "Access denied for user '" + p.getFullUsername() + "'", "28000", 1045));
            }
        });
        return operator(c, p.getUsername());
    }

    private static ObOperator operator(StubObCluster c, String user) {
        reachable(c, user).run(() -> c.login(c.sysName(), user));
        return new StubObOperator(c);
    }

    /** Refused as a connection is while no observer of the cluster runs. */
    private static StubObCluster reachable(StubObCluster c, String user) {
        c.run(() -> {
            if (!c.anyActive()) {
                throw refused(c, c.sysName(), user, "no observer of the cluster is running");
            }
        });
        return c;
    }

    static ConnectorInitFailedException refused(StubObCluster c, String tenant, String user, String reason) {
        StubObCluster.Server s = c.servers.isEmpty() ? null : c.servers.get(0);
        ConnectProperties p = ConnectProperties.builder().address(s == null ? null : s.ip)
                .port(s == null ? null : s.sqlPort).clusterName(c.name).obClusterId(c.obClusterId).tenantName(tenant)
                .username(user).build();
        return new ConnectorInitFailedException(p, new SQLException(reason, "08001", 2013));
    }
}
