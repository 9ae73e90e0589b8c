/*
 * One entry of a tenant's parameter list: its name, its TenantParameterType and its current value
 * as a string.
 */
package com.veldevel.ocp.obops.parameter.model.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.TenantParameterType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TenantParameter {

    private String name;
    private TenantParameterType parameterType;
    private String currentValue;
}
