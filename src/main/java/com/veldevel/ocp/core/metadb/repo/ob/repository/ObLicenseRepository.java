/*
 * Spring Data repository for ObLicenseInfoEntity rows, fetched for a set of cluster ids and
 * removed per cluster.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObLicenseInfoEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ObLicenseRepository extends JpaRepository<ObLicenseInfoEntity, Long> {

    List<ObLicenseInfoEntity> findAllByClusterIdIn(Collection<Long> clusterIds);

    /**
     * A derived delete whose name Spring Data parses as a delete by clusterId.
     */
    @Transactional
    void deleteObLicenseInfoEntitiesByClusterId(Long clusterId);
}
