/*
 * Asks for a resource pool for a tenant in one zone, sized by a named unit spec.
 */
package com.veldevel.ocp.obops.tenant.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateResourcePoolParam {

    private String tenantName;
    private String unitSpecName;
    private String zoneName;
}
