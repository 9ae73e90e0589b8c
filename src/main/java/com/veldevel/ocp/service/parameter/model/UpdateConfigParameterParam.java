package com.veldevel.ocp.service.parameter.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A host agent config parameter to set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateConfigParameterParam {

    private String name;
    private String value;
}
