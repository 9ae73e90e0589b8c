/*
 * Tracks one root service job of a tenant as a Lombok data class; finished() reads the status
 * string to tell a done job from a running one.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;

import com.veldevel.ocp.obsdk.enums.RootServiceJobType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A root service job of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantJobProgress {

    public static final String INPROGRESS = "INPROGRESS";

    private Long jobId;

    private Long tenantId;

    private RootServiceJobType jobType;

    /** INPROGRESS, SUCCESS or FAILED */
    private String jobStatus;

    private Integer progress;

    private OffsetDateTime startTime;

    private OffsetDateTime modifyTime;

    /**
     * Null, or any value other than exactly INPROGRESS with that case, counts as finished.
     */
    public boolean finished() {
        return !INPROGRESS.equals(jobStatus);
    }
}
