/*
 * Builds ObOperator connections to an ob cluster, looked up in the multi-cluster records. Each
 * public method resolves a McObCluster, or takes explicit servers, and ends in create, which picks
 * a path, or in connect, which opens a sys-tenant connection to the first server address. For a
 * cluster of the current platform cluster with no user given, create hands off to
 * UserObOperatorFactory; with a user, it reads the servers from the local cluster entity and the
 * password from CredentialService. For another platform cluster it parses the rootserver JSON and
 * fetches the password through that cluster's IAM operation manager.
 */
package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ObOperators;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Operators on the sys tenant of an ob cluster of any platform cluster, found by its multi-cluster
 * record. A cluster of this platform cluster goes through the local factories and credentials; a
 * cluster of another one is reached at its rootservers with the password kept by that platform
 * cluster.
 */
@Component
@ConditionalOnProperty(name = "ocp.multi-cluster.enabled", havingValue = "true")
public class McObClusterOperatorFactory {

    /**
     * Tenant name that connect and both password lookups use.
     */
    private static final String SYS_TENANT = "sys";

    @Autowired
    private OcpClusterManager ocpClusterManager;
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private CredentialService credentialService;

    /** The primary cluster of the name, else the first recorded one. */
    public ObOperator createObOperator(String clusterName) {
        // The lookup goes through the leader-preferring manager and may return several records of
        // one name; the PRIMARY one is preferred below.
        List<McObCluster> clusters = OcpMultiClusterOperationManagers.getMcObClusterOperationManagerPreferLeader()
                .listObClusters(clusterName);
        // An empty list fails here with COMMON_NOT_FOUND, so clusters.get(0) below always has an
        // element.
        ExceptionUtils.require(!clusters.isEmpty(), ErrorCodes.COMMON_NOT_FOUND, McObCluster.class, clusterName);
        // E.g. records [STANDBY, PRIMARY] pick the second one; with no PRIMARY record, the first
        // record is used.
        McObCluster cluster = clusters.stream().filter(c -> c.getType() == ObClusterType.PRIMARY).findFirst()
                .orElse(clusters.get(0));
        // A null user selects the platform's default user path in create.
        return create(cluster, null);
    }

    public ObOperator createObOperator(String clusterName, Long obClusterId) {
        return createObOperator(clusterName, obClusterId, null);
    }

    /** dbUser: a user of the sys tenant; null for the platform's default one. */
    public ObOperator createObOperator(String clusterName, Long obClusterId, String dbUser) {
        // Narrows the lookup to one record by name plus obClusterId; the result is null when there
        // is none, which is checked next.
        McObCluster cluster = OcpMultiClusterOperationManagers.getMcObClusterOperationManagerPreferLeader()
                .getMcObClusterByNameAndObClusterId(clusterName, obClusterId);
        // The not-found message names both keys, written as name:obClusterId.
        ExceptionUtils.require(cluster != null, ErrorCodes.COMMON_NOT_FOUND, McObCluster.class,
                clusterName + ":" + obClusterId);
        return create(cluster, dbUser);
    }

    /** Connects to the first of the servers (their sql ports) as dbUser of the sys tenant. */
    public ObOperator createObOperator(String clusterName, List<ObServerAddr> servers, String dbUser,
            String password) {
        // No record is looked up here, so connect gets a null obClusterId, and the servers and
        // password are used exactly as given.
        return connect(clusterName, null, servers, dbUser, password);
    }

    private ObOperator connect(String clusterName, Long obClusterId, List<ObServerAddr> servers, String dbUser,
            String password) {
        // A null or empty list fails here, before get(0); only the first address is used and the
        // later ones are ignored.
        ExceptionUtils.unExpected(CollectionUtils.isNotEmpty(servers), "can not connect to ob cluster",
                "no server address of cluster " + clusterName);
        ObServerAddr server = servers.get(0);
        return ObOperators.newObOperator(ConnectProperties.builder().address(server.getAddress())
                .port(server.getPort()).clusterName(clusterName).obClusterId(obClusterId).tenantName(SYS_TENANT)
                .username(dbUser).password(password).build());
    }

    private ObOperator create(McObCluster cluster, String dbUser) {
        String name = cluster.getObClusterName();
        // Same platform cluster as this process: use the local metadb and credentials. The current
        // id is the receiver of equals, so a null id on the record simply compares as unequal.
        if (ocpClusterManager.getCurrentOcpClusterId().equals(cluster.getOcpClusterId())) {
            if (dbUser == null) {
                // Default user: the local factory does all the work, keyed by the local cluster id
                // (getOcpObClusterId, not getObClusterId).
                return userObOperatorFactory.createObOperator(cluster.getOcpObClusterId());
            }
            // Servers come from the local cluster entity with their sql ports, not from the
            // rootserver JSON.
            ObClusterEntity entity = clusterDaoManager.nullSafeGetCluster(cluster.getOcpObClusterId());
            List<ObServerAddr> servers = entity.getServers().stream()
                    .map(s -> new ObServerAddr(s.getIp(), s.getSqlPort())).collect(Collectors.toList());
            // The password is looked up in local credentials under the cluster name, the sys
            // tenant and the given user.
            return connect(name, cluster.getObClusterId(), servers, dbUser,
                    credentialService.acquireObPassword(name, SYS_TENANT, dbUser));
        }
        // Remote cluster: the MySQL-mode super user is used when no user is given.
        String user = dbUser == null ? TenantMode.MYSQL.getSuperUser() : dbUser;
        // The password is the one kept by the owning platform cluster; when it is absent, a null
        // password is passed on to the connection.
        String password = OcpMultiClusterOperationManagers.getIamOperationManager(cluster.getOcpClusterId())
                .acquireTenantPassword(name, SYS_TENANT, user).orElse(null);
        // Each rootserver in the JSON gives one ObServerAddr from its IP and sql port.
        List<ObServerAddr> servers = ClusterModelMapper.buildRootSeverList(cluster.getRootserverJson()).stream()
                .map(rs -> new ObServerAddr(rs.getSvrIp(), rs.getSql_port())).collect(Collectors.toList());
        return connect(name, cluster.getObClusterId(), servers, user, password);
    }
}
