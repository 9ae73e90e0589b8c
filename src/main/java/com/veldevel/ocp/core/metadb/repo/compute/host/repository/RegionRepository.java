/*
 * Spring Data repository for RegionEntity, adding a batch lookup of the regions whose names are in
 * a given collection.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RegionRepository extends JpaRepository<RegionEntity, Long> {

    List<RegionEntity> findAllByNameIn(Collection<String> names);
}
