/*
 * Assembles the connect properties for logging in to one tenant as a given user. It fills in the
 * cluster and tenant identity and fetches the user's stored password from the credential service.
 * It then takes the address from the configured proxy in PROXY mode, or from one of the cluster's
 * servers otherwise.
 */
package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.config.ObSdkConfig;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Connect properties of a tenant from the metadb: the address of a server of its cluster (or the
 * configured proxy), and the user's stored password.
 */
@Component
public class ConnectPropertiesBuilder {

    /**
     * Source of the stored ob password for the cluster, tenant and user.
     */
    @Autowired
    private CredentialService credentialService;

    /**
     * Proxy address and port used in PROXY mode.
     */
    @Autowired
    private ObSdkConfig obSdkConfig;

    public ConnectProperties buildConnectProperties(ObTenantEntity tenant, String dbUser, ConnectionMode mode) {
        ObClusterEntity cluster = tenant.getObCluster();
        // The password lookup runs in every mode. vpcId stays null when the cluster has no VPC.
        ConnectProperties.ConnectPropertiesBuilder builder = ConnectProperties.builder()
                .connectionMode(mode)
                .clusterName(cluster.getName())
                .obClusterId(cluster.getObClusterId())
                .vpcId(cluster.getVpc() == null ? null : cluster.getVpc().getId())
                .tenantName(tenant.getName())
                .username(dbUser)
                .password(credentialService.acquireObPassword(cluster.getName(), tenant.getName(), dbUser));
        // In PROXY mode the cluster's server list is never consulted, so a cluster without servers
        // still gets properties.
        if (mode == ConnectionMode.PROXY) {
            return builder.address(obSdkConfig.getProxyAddress()).port(obSdkConfig.getProxyPort()).build();
        }
        // Otherwise the connection goes to the chosen server's IP and SQL port.
        ObServerEntity server = pickServer(cluster.getServers());
        return builder.address(server.getIp()).port(server.getSqlPort()).build();
    }

    /** A running server first, else any; the lowest id among equals, so the choice is stable. */
    private static ObServerEntity pickServer(List<ObServerEntity> servers) {
        // A null or empty server list throws IllegalArgumentException with this message.
        Validate.isTrue(CollectionUtils.isNotEmpty(servers), "cluster has no server");
        // false sorts before true, so running servers come first, then the lowest id. For id 2
        // stopped, id 5 running and id 7 running, id 5 is picked. orElseThrow is only a guard,
        // since the list was checked non-empty.
        return servers.stream()
                .min(Comparator.comparing((ObServerEntity s) -> s.getStatus() != ObServerStatus.RUNNING)
                        .thenComparing(ObServerEntity::getId))
                .orElseThrow();
    }
}
