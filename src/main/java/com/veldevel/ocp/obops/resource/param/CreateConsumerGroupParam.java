/*
 * Input for creating a consumer group: a name that must not be blank, an optional description and
 * the users to map to the group.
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
public class CreateConsumerGroupParam {

    private String name;
    private List<String> userMappings;
    private String description;
}
