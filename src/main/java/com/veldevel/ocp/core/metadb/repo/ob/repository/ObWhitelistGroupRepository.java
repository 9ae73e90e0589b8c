/*
 * Repository for whitelist groups, looked up by name or by tenant id. findByTenantId yields at
 * most one group; several matching rows make it throw rather than pick one.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObWhitelistGroupEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObWhitelistGroupRepository extends JpaRepository<ObWhitelistGroupEntity, Long> {

    Optional<ObWhitelistGroupEntity> findByName(String name);

    Optional<ObWhitelistGroupEntity> findByTenantId(Long tenantId);

    List<ObWhitelistGroupEntity> findAllByTenantIdIn(Collection<Long> tenantIds);
}
