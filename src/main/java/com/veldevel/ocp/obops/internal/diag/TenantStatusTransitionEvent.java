/*
 * Lombok makes this an immutable value with getters and a builder, holding a tenant id, its status
 * before and after, an exception and an observation.
 */
package com.veldevel.ocp.obops.internal.diag;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.operation.status.Observation;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TenantStatusTransitionEvent {
    private Long tenantId;
    private TenantStatus fromStatus;
    private TenantStatus toStatus;
    private Exception exception;
    private Observation observation;
}
