/*
 * Lombok makes this an immutable value with getters and a builder, holding a server id, its status
 * before and after, an exception and an observation.
 */
package com.veldevel.ocp.obops.internal.diag;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.operation.status.Observation;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ServerStatusTransitionEvent {
    private Long serverId;
    private ObServerStatus fromStatus;
    private ObServerStatus toStatus;
    private Exception exception;
    private Observation observation;
}
