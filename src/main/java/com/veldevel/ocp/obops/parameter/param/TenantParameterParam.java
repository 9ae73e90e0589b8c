/*
 * A tenant parameter or variable to set: name, value and type. TenantParameterUtils keeps only the
 * name and the value when it stores these in a task context.
 */
package com.veldevel.ocp.obops.parameter.param;

import com.veldevel.ocp.core.constant.ob.tenant.TenantParameterType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantParameterParam {

    private String name;
    private String value;
    private TenantParameterType parameterType;
}
