/*
 * Why a tenant connection failed: the target it tried, the error text and a coarse reason, with a
 * Lombok builder.
 */
package com.veldevel.ocp.obops.diag.model;

import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantConnectDiagnosis {

    private ConnectInfo connectInfo;
    private String errorMessage;
    private PossibleReason possibleReason;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ConnectInfo {
        private String address;
        private Integer port;
        private String clusterName;
        private String tenantName;
        private String username;

        /**
         * Copies address, port, cluster name, tenant name and username from the properties; a null
         * p throws NullPointerException.
         */
        public static ConnectInfo fromConnectProperties(ConnectProperties p) {
            return new ConnectInfo(p.getAddress(), p.getPort(), p.getClusterName(), p.getTenantName(),
                    p.getUsername());
        }
    }

    /**
     * Four coarse categories; possibleReason may also be left null.
     */
    public enum PossibleReason {
        AUTH_FAILED,
        NO_PRIVILEGE,
        NO_SERVER,
        NO_NETWORK
    }
}
