/*
 * Applies one arbitration service to a list of clusters, with a flag for whether arbitration is
 * enabled.
 */
package com.veldevel.ocp.obops.cluster.param;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchAddArbitrationParam {

    private Long arbitrationServiceId;
    private List<Long> clusterIdList;
    private Boolean enabledArbitration;
}
