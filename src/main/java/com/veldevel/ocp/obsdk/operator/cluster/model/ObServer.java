/*
 * Describes one server of the cluster: its addresses, zone, status, root service role, build and
 * service start.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObServer {

    private String svrIp;

    private Integer svrPort;

    private Integer sqlPort;

    private String zone;

    /** ACTIVE, INACTIVE, DELETING */
    private String status;

    private Boolean withRootserver;

    private String buildVersion;

    /**
     * Null while the server's service is stopped, as set by ClusterOperator's stopServer and
     * startServer.
     */
    private OffsetDateTime startServiceTime;
}
