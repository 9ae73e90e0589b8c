/*
 * CPU share and CPU limit of one resource plan directive. Either may be null.
 */
package com.veldevel.ocp.obops.resource.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResourcePlanDirectiveConfig {

    private Integer cpuShare;
    private Integer cpuLimit;
}
