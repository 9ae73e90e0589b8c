package com.veldevel.ocp.obsdk.operator.resource.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filters of a unit listing; null means any.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ListUnitInput {

    private String zone;

    private String svrIp;

    private Long tenantId;
}
