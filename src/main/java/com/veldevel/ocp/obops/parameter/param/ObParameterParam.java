/*
 * A parameter name and the value to give it, both as plain strings.
 */
package com.veldevel.ocp.obops.parameter.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObParameterParam {

    private String name;
    private String value;
}
