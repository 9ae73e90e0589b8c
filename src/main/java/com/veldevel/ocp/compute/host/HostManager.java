/*
 * Loads host rows from the metadb by id and turns them into the Host model, filling in the IDC and
 * region names with two further repository lookups. nullSafeGet is the strict lookup that other
 * services call before they act on a host. toModel does not fail when the IDC or region is
 * missing: those name fields are simply left null.
 */
package com.veldevel.ocp.compute.host;

import com.fasterxml.jackson.core.type.TypeReference;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.model.host.HardwareConfig;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.executor.internal.util.JsonUtils;
import com.veldevel.ocp.executor.model.ob.IoBenchStair;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Host rows of the metadb and their model view.
 */
@Component
public class HostManager {

    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private IdcRepository idcRepository;
    @Autowired
    private RegionRepository regionRepository;

    public HostEntity nullSafeGet(Long hostId) {
        // A null id skips the repository query and ends in the same NotFoundException as an
        // unknown id, so callers see one error for both cases.
        return Optional.ofNullable(hostId).flatMap(hostRepository::findById)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMPUTE_HOST_NOT_FOUND, hostId));
    }

    public Host toModel(HostEntity entity) {
        // The IDC row is fetched once and reused for both the IDC name and the region chain below.
        Optional<IdcEntity> idc = Optional.ofNullable(entity.getIdcId()).flatMap(idcRepository::findById);
        // The region name is reached through IDC, then regionId, then the region row. Any missing
        // link (no IDC id, no IDC row, null region id, no region row) gives null.
        String regionName = idc.map(IdcEntity::getRegionId).flatMap(regionRepository::findById)
                .map(RegionEntity::getName).orElse(null);
        // The stored JSON of IO benchmark stairs is parsed only when the column is set, so a null
        // column stays null rather than becoming an empty list.
        List<IoBenchStair> ioPerformance = entity.getIoPerformanceJson() == null ? null
                : JsonUtils.fromJsonList(entity.getIoPerformanceJson(), IoBenchStair.class);
        // idcId is set to 0 when the row has none, while idcName and regionName stay null in that
        // case.
        return Host.builder()
                .id(entity.getId())
                .name(entity.getName())
                .innerIpAddress(entity.getInnerIpAddress())
                .architecture(entity.getArchitecture())
                .operatingSystem(entity.getOperatingSystem())
                .operatingSystemVersion(entity.getOperatingSystemVersion())
                .typeName(entity.getTypeName())
                .status(entity.getStatus())
                .idcId(entity.getIdcId() == null ? 0L : entity.getIdcId())
                .idcName(idc.map(IdcEntity::getName).orElse(null))
                .regionName(regionName)
                .vpcId(entity.getVpcId())
                .ioPerformance(ioPerformance)
                .hardwareConfig(JsonUtils.fromJson(entity.getHardwareConfigJson(), HardwareConfig.class))
                .build();
    }
}
