/*
 * Spring Data repository for IdcEntity, adding a lookup by the unique data center name, empty when
 * none matches.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IdcRepository extends JpaRepository<IdcEntity, Long> {

    Optional<IdcEntity> findByName(String name);
}
