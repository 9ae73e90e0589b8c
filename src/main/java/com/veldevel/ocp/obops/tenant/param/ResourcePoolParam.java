/*
 * Lombok data holder naming a unit spec and a unit count; CreateTenantParam.ZoneParam embeds one
 * per zone.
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
public class ResourcePoolParam {

    private String unitSpecName;
    private Long unitCount;
}
