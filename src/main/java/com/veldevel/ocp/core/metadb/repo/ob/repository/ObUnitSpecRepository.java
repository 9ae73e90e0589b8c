/*
 * Repository for unit specs; findByName returns empty when no spec has that name.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObUnitSpecEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObUnitSpecRepository extends JpaRepository<ObUnitSpecEntity, Long> {

    Optional<ObUnitSpecEntity> findByName(String name);
}
