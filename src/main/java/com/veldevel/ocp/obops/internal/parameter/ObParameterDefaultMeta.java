/*
 * Holds one entry of the parameter metadata JSON array. Jackson maps snake_case keys such as
 * optional_values, default_value and edit_level onto these camelCase fields.
 */
package com.veldevel.ocp.obops.internal.parameter;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldevel.ocp.core.constant.ob.cluster.ObParameterType;
import com.veldevel.ocp.obsdk.operator.parameter.model.ObParameterScope;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
public class ObParameterDefaultMeta {
    private String name;
    private String section;
    private ObParameterScope scope;
    private ObParameterType type;
    private String optionalValues;
    /**
     * Raw range text such as "[0, 100)". It is stored verbatim, and the parser cuts min and max
     * out of it.
     */
    private String range;
    private String defaultValue;
    /**
     * DYNAMIC_EFFECTIVE means no restart is needed; READONLY marks the parameter read-only.
     */
    private String editLevel;
    private String description;
}
