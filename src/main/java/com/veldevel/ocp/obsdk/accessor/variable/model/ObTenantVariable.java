package com.veldevel.ocp.obsdk.accessor.variable.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A global system variable of a tenant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTenantVariable {

    private String name;

    private String value;
}
