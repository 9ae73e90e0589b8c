package com.veldevel.ocp.obops.internal.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.operation.status.Observation;

import lombok.Builder;
import lombok.Value;

/**
 * An arbitration service moving from one status to another; create it through the builder.
 */
@Value
@Builder
public class ArbitrationServiceStatusTransitionEvent {
    Long arbitrationServiceId;
    ArbitrationServiceStatus fromStatus;
    ArbitrationServiceStatus toStatus;
    Exception exception;
    Observation observation;
}
