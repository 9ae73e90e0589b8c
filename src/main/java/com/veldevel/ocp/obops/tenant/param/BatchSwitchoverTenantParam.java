/*
 * Wraps several switchover requests, one SwitchoverObTenantParam each, in one request body.
 */
package com.veldevel.ocp.obops.tenant.param;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchSwitchoverTenantParam {

    private List<SwitchoverObTenantParam> tenantParamList;
}
