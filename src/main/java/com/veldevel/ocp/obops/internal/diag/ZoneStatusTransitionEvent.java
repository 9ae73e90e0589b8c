/*
 * Immutable Lombok value with a builder, holding a zone id, its from and to statuses, an exception
 * and an observation.
 */
package com.veldevel.ocp.obops.internal.diag;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.operation.status.Observation;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ZoneStatusTransitionEvent {
    Long zoneId;
    ObZoneStatus fromStatus;
    ObZoneStatus toStatus;
    Exception exception;
    Observation observation;
}
