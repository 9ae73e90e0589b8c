/*
 * Loads whole tables (regions, IDCs, hosts) and joins them in memory. IDCs get their region name,
 * and hosts get their IDC and region names. Zones of a cluster get a region name through their own
 * IDC or the IDC of a server's host. Each public method reloads what it needs, so repeated calls
 * repeat the queries.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.model.host.HardwareConfig;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.executor.internal.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * IDC, region and host facts that cluster views attach to zones and servers, read in bulk from the metadb.
 */
@Service
public class ClusterMetaInfoService {

    @Autowired
    private IdcRepository idcRepository;
    @Autowired
    private RegionRepository regionRepository;
    @Autowired
    private HostRepository hostRepository;

    public Map<Long, Idc> allIdcId2IdcMap() {
        Map<Long, String> regionNames = regionRepository.findAll().stream()
                .collect(Collectors.toMap(RegionEntity::getId, RegionEntity::getName));
        // An IDC without a region id, or with one not found among the regions, gets a null region
        // name.
        return idcRepository.findAll().stream().map(e -> Idc.builder().id(e.getId()).name(e.getName())
                .description(e.getDescription()).regionId(e.getRegionId())
                .regionName(e.getRegionId() == null ? null : regionNames.get(e.getRegionId())).build())
                .collect(Collectors.toMap(Idc::getId, Function.identity()));
    }

    public Map<Long, HostOverview> allHostId2HostMap() {
        // The IDC map is built once per call and shared by all hosts; a host whose IDC id is null
        // or unknown gets null IDC and region names.
        Map<Long, Idc> idcs = allIdcId2IdcMap();
        return hostRepository.findAll().stream().map(h -> {
            Idc idc = h.getIdcId() == null ? null : idcs.get(h.getIdcId());
            return HostOverview.builder().id(h.getId()).name(h.getName()).innerIpAddress(h.getInnerIpAddress())
                    .typeName(h.getTypeName()).status(h.getStatus())
                    .operatingSystemVersion(h.getOperatingSystemVersion())
                    .idcName(idc == null ? null : idc.getName()).regionName(idc == null ? null : idc.getRegionName())
                    .hardwareConfig(JsonUtils.fromJson(h.getHardwareConfigJson(), HardwareConfig.class)).build();
        }).collect(Collectors.toMap(HostOverview::getId, Function.identity()));
    }

    /**
     * Zone name to region name of the cluster: the zone's IDC decides, else the IDC of the host of the zone's
     * first server; zones with neither are left out. The map is mutable.
     */
    public Map<String, String> clusterZone2RegionMap(ObClusterEntity cluster) {
        Map<Long, Idc> idcs = allIdcId2IdcMap();
        Map<String, String> zone2Region = new HashMap<>();
        // A cluster with null zones yields an empty map; a zone with no IDC and a null server list
        // is skipped.
        for (ObZoneEntity zone : CollectionUtils.emptyIfNull(cluster.getZones())) {
            Long idcId = zone.getIdcId();
            if (idcId == null) {
                // Only servers with a host id count, and each such zone looks its host up
                // separately. Example: zone z2 has no IDC and servers with host ids null and 7,
                // and host 7 is in IDC 3 whose region is r2, so z2 maps to r2.
                idcId = CollectionUtils.emptyIfNull(zone.getServers()).stream().map(ObServerEntity::getHostId)
                        .filter(Objects::nonNull).findFirst().flatMap(hostRepository::findById)
                        .map(HostEntity::getIdcId).orElse(null);
            }
            Idc idc = idcId == null ? null : idcs.get(idcId);
            // An IDC that is found but has no region name also leaves the zone out, as does a host
            // with no IDC.
            if (idc != null && idc.getRegionName() != null) {
                zone2Region.put(zone.getName(), idc.getRegionName());
            }
        }
        return zone2Region;
    }
}
