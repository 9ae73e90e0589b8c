/*
 * Repository for metadb settings; findByKey returns empty when no row has that key.
 */
package com.veldevel.ocp.core.metadb.repo.property;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfigPropertyRepository extends JpaRepository<ConfigPropertyEntity, Long> {

    Optional<ConfigPropertyEntity> findByKey(String key);
}
