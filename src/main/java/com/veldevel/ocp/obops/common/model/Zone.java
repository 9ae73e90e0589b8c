/*
 * A zone view model: metadb row fields plus its servers, counts, root server, performance and
 * status details. fromOverview copies six row fields, and ZoneMapper.zoneToEntity maps the row
 * fields back to an entity.
 */
package com.veldevel.ocp.obops.common.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneOverview;
import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Zone {

    private Long id;
    private Long clusterId;
    private String name;
    private ObZoneStatus status;
    private Long idcId;
    private String idcName;
    private String regionName;
    private String architecture;
    private String packageOperatingSystem;
    /**
     * Starts as an empty list, so callers can add servers without a null check; the Lombok setter
     * can still replace it with null.
     */
    private List<Server> servers = new ArrayList<>();
    /**
     * Stored apart from servers, so it does not follow the list's size by itself.
     */
    private Integer serverCount;
    private Integer hostCount;
    private RootServer rootServer;
    private PerformanceStats performanceStats;
    private Long operatingTaskInstanceId;
    private StatusAnalysis statusAnalysis;

    /**
     * Copies id, clusterId, name, status, idcId and architecture; packageOperatingSystem, the
     * names, counts and servers are left for the caller.
     */
    public static Zone fromOverview(ObZoneOverview overview) {
        Zone zone = new Zone();
        zone.setId(overview.getId());
        zone.setClusterId(overview.getClusterId());
        zone.setName(overview.getName());
        zone.setStatus(overview.getStatus());
        zone.setIdcId(overview.getIdcId());
        zone.setArchitecture(overview.getArchitecture());
        return zone;
    }
}
