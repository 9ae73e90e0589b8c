package com.veldevel.ocp.obsdk.operator.arbitration.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A log stream of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObLogStream {

    private Long tenantId;

    private Long lsId;

    /** members degraded to learners */
    private String degradedList;
}
