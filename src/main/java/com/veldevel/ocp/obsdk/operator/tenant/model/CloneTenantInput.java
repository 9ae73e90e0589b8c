/*
 * Collects the inputs of a tenant clone as a Lombok data class: the source and new tenant names
 * plus the resource pool and unit config names.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CloneTenantInput {

    private String sourceTenantName;

    private String clonedTenantName;

    private String resourcePoolName;

    private String unitConfigName;

    /** null clones the current state */
    private String restoreScn;
}
