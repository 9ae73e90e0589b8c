/*
 * Response that pairs a tenant id with the aggregated sections of time that tenant can or cannot
 * be restored to.
 */
package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.model.ObRecoverableInfoAggregation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTenantBackupInfo {

    private Long tenantId;
    private ObRecoverableInfoAggregation obRecoverableInfoAggregation;
}
