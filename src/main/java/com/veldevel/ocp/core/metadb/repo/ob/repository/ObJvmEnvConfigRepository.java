/*
 * Spring Data repository for a cluster's JVM environment config, read as an Optional and deleted
 * by cluster id inside a transaction.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ObJvmEnvConfigRepository extends JpaRepository<ObJvmEnvConfigEntity, Long> {

    Optional<ObJvmEnvConfigEntity> findByClusterId(Long clusterId);

    @Transactional
    void deleteByClusterId(Long clusterId);
}
