/*
 * Groups a tenant's recoverable-time information; it holds one aggregation of recent sections.
 */
package com.veldevel.ocp.backup.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObRecoverableInfoAggregation {

    private LatestSevenDaysAggregation latestSevenDaysAggregation;
}
