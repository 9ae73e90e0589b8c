package com.veldevel.ocp.obsdk.connector;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Where and as whom to connect: one server address (a server's SQL port, or a proxy), the cluster
 * and tenant, and the login.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class ConnectProperties {

    @Builder.Default
    private ConnectionMode connectionMode = ConnectionMode.DIRECT;

    private String address;

    private Integer port;

    private String clusterName;

    private Long obClusterId;

    private Long vpcId;

    private String tenantName;

    private String username;

    @ToString.Exclude
    private String password;

    /**
     * The login name as the server expects it: user@tenant on a server port, and
     * user@tenant#cluster:obClusterId through a proxy.
     */
    public String getFullUsername() {
        StringBuilder sb = new StringBuilder(username);
        if (tenantName != null) {
            sb.append('@').append(tenantName);
        }
        if (connectionMode == ConnectionMode.PROXY && clusterName != null) {
            sb.append('#').append(clusterName);
            if (obClusterId != null) {
                sb.append(':').append(obClusterId);
            }
        }
        return sb.toString();
    }
}
