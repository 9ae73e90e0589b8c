/*
 * What getTenantParameterInfo reports for one tenant parameter or variable name: its parameter
 * type, its compatible type and whether it is read-only.
 */
package com.veldevel.ocp.obops.parameter.model.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.CompatibleType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantParameterType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantParameterInfo {

    private String name;
    private TenantParameterType parameterType;
    private CompatibleType compatibleType;
    private Boolean readonly;
}
