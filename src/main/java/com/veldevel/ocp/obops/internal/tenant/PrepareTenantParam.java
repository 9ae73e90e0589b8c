/*
 * Carries the time zone used to prepare a tenant.
 */
package com.veldevel.ocp.obops.internal.tenant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PrepareTenantParam {

    private String timeZone;
}
