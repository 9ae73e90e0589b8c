package com.veldevel.ocp.obops.cluster.util;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.obops.common.model.Zone;

public enum ZoneMapper {
    INSTANCE;

    /** The row of a zone; the cluster and the servers are left for the caller to set. */
    public ObZoneEntity zoneToEntity(Zone zone) {
        ObZoneEntity entity = new ObZoneEntity();
        entity.setId(zone.getId());
        entity.setName(zone.getName());
        entity.setStatus(zone.getStatus());
        entity.setIdcId(zone.getIdcId());
        entity.setArchitecture(zone.getArchitecture());
        entity.setPackageOperatingSystem(zone.getPackageOperatingSystem());
        return entity;
    }
}
