/*
 * Holds one standby cluster's identity, role, status and synchronization state, as listed from the
 * primary's side.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A standby cluster as the primary sees it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObStandbyStatus {

    private Long clusterId;

    private String clusterName;

    private String clusterRole;

    private String clusterStatus;

    private String synchronizationStatus;
}
