/*
 * Spring Data repository for McObClusterEntity, finding records by ob cluster name, type or id,
 * and deleting them by name and id.
 */
package com.veldevel.ocp.core.metadb.repo.mc.repository;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.metadb.repo.mc.entity.McObClusterEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface McObClusterRepository extends JpaRepository<McObClusterEntity, Long> {

    List<McObClusterEntity> findByObClusterName(String obClusterName);

    List<McObClusterEntity> findByObClusterNameAndType(String obClusterName, ObClusterType type);

    List<McObClusterEntity> findByObClusterNameIn(Collection<String> obClusterNames);

    List<McObClusterEntity> findByObClusterId(Long obClusterId);

    /**
     * findFirst takes one row even when several share the name and id, so it never fails on
     * duplicates.
     */
    Optional<McObClusterEntity> findFirstByObClusterNameAndObClusterId(String obClusterName, Long obClusterId);

    /**
     * Derived delete in its own transaction; returns how many records were removed.
     */
    @Transactional
    long deleteByObClusterNameAndObClusterId(String obClusterName, Long obClusterId);
}
