/*
 * Two cluster switches, boxed so either can be null, with Lombok accessors, builder and both
 * constructors.
 */
package com.veldevel.ocp.obops.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClusterPerformanceConfig {

    private Boolean perfEventEnabled;
    private Boolean sqlAuditEnabled;
}
