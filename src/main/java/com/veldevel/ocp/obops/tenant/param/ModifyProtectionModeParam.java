/*
 * Lombok data holder for a standby tenant id and the TenantProtectionMode it carries; both stay
 * null when built without them.
 */
package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModifyProtectionModeParam {

    private Long standbyTenantId;
    private TenantProtectionMode protectionMode;
}
