/*
 * Immutable, builder-made record of one cluster status change: cluster id, old and new status, and
 * the attached exception and observation.
 */
package com.veldevel.ocp.obops.internal.diag;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.operation.status.Observation;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ClusterStatusTransitionEvent {
    Long clusterId;
    ObClusterStatus fromStatus;
    ObClusterStatus toStatus;
    Exception exception;
    Observation observation;
}
