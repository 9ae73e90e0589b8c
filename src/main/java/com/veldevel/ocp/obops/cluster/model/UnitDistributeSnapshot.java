/*
 * A point-in-time record of unit placements and server resources in a cluster;
 * ClusterResourceEventContext diffs two of these to find resource events.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.obops.resource.model.ClusterUnitViewOfUnit;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import java.time.OffsetDateTime;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UnitDistributeSnapshot {

    private OffsetDateTime dateTime;
    /**
     * May be null: ClusterResourceEventContext treats a null list as empty and skips null entries.
     */
    private List<ClusterUnitViewOfUnit> unitResourceStatsList;
    private List<ServerResourceStats> serverResourceStatsList;
}
