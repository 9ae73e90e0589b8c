package com.veldevel.ocp.obsdk.operator.compaction.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Mini compactions of a tenant over a period; times in epoch microseconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTenantMiniInfo {

    private Long tenantId;

    private Long minStartTime;

    private Long maxFinishTime;

    private Long tabletCount;

    private Long occupySize;

    private Long totalRowCount;
}
