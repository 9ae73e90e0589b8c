/*
 * Filters a cluster listing by name pattern, statuses, cluster ids and tag ids, and says whether
 * remote clusters are included.
 */
package com.veldevel.ocp.obops.cluster.param;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.obops.cluster.model.WithRemote;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ListClusterParam {

    private String nameLike;
    private List<ObClusterStatus> statuses;
    private List<Long> clusterIdList;
    private List<Long> tagIdList;
    /**
     * A builder that leaves this unset gives NONE, so the listing stays local.
     */
    @Builder.Default
    private WithRemote withRemote = WithRemote.NONE;
}
