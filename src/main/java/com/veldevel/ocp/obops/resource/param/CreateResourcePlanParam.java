/*
 * Input for creating a resource plan: a name that must not be blank, a description and the
 * directives to add, which may be null.
 */
package com.veldevel.ocp.obops.resource.param;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateResourcePlanParam {

    private String name;
    private String description;
    private List<ResourcePlanDirectiveParam> directives;
}
