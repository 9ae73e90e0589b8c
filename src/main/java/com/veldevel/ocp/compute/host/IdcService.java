/*
 * Looks up IDCs by name or by id and maps them to the Idc model, adding the region name through a
 * second repository lookup. Both lookups throw NotFoundException with COMPUTE_IDC_NOT_FOUND when
 * no row matches.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.model.host.Idc;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IdcService {

    @Autowired
    private IdcRepository idcRepository;
    @Autowired
    private RegionRepository regionRepository;

    public Idc nullSafeGetIdc(String name) {
        return idcRepository.findByName(name).map(this::toModel)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMPUTE_IDC_NOT_FOUND, name));
    }

    /**
     * The id is a primitive long, so this overload cannot receive null, unlike
     * HostManager.nullSafeGet.
     */
    public Idc nullSafeGetIdc(long id) {
        return idcRepository.findById(id).map(this::toModel)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMPUTE_IDC_NOT_FOUND, id));
    }

    private Idc toModel(IdcEntity entity) {
        // A null region id, or a region row that does not exist, leaves regionName null, while
        // regionId is still copied as stored.
        String regionName = Optional.ofNullable(entity.getRegionId()).flatMap(regionRepository::findById)
                .map(RegionEntity::getName).orElse(null);
        return Idc.builder().id(entity.getId()).name(entity.getName()).description(entity.getDescription())
                .regionId(entity.getRegionId()).regionName(regionName).build();
    }
}
