/*
 * Spring Data repository for ObTenantConnectionStringEntity; lookup by tenant returns a list, so a
 * tenant can have any number of connection strings.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantConnectionStringEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObTenantConnectionStringRepository extends JpaRepository<ObTenantConnectionStringEntity, Long> {

    List<ObTenantConnectionStringEntity> findByTenantId(Long tenantId);
}
