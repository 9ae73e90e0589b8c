package com.veldevel.ocp.obsdk.operator.cluster.model;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The cluster row: identity, primary/standby role and protection state.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObCluster {

    private Long clusterId;

    private String clusterName;

    /** PRIMARY or STANDBY */
    private String type;

    /** VALID, DISABLED, ... */
    private String clusterStatus;

    private String protectionMode;

    private String protectionLevel;

    /** e.g. "ASYNC NET_TIMEOUT = 30000000" */
    private String redoTransportOptions;

    /** microseconds */
    private Long currentScn;

    /** seconds behind the primary, for a standby */
    private Double delayTime;

    private Timestamp created;
}
