/*
 * Carries one tenant clone job as a Lombok data class, linking the source tenant to its clone by
 * id and name and recording the job's status, trace id and start and finish times.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;

import com.veldevel.ocp.obsdk.enums.TenantCloneJobStatus;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A clone job, running or finished.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantCloneProgress {

    private Long cloneJobId;

    private Long sourceTenantId;

    private String sourceTenantName;

    private Long cloneTenantId;

    private String cloneTenantName;

    private TenantCloneJobStatus status;

    private String traceId;

    private OffsetDateTime startTime;

    private OffsetDateTime finishTime;
}
