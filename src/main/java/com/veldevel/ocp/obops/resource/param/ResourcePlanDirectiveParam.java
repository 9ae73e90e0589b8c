/*
 * One directive of a resource plan: the consumer group it applies to and its CPU settings. A null
 * config still creates the directive.
 */
package com.veldevel.ocp.obops.resource.param;

import com.veldevel.ocp.obops.resource.model.ResourcePlanDirectiveConfig;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResourcePlanDirectiveParam {

    private String consumerGroupName;
    private ResourcePlanDirectiveConfig directiveConfig;
}
