/*
 * Spring Data repository for ObTenantParameterChangeEntity; its only added call deletes all rows
 * of a tenant inside a transaction.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantParameterChangeEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ObTenantParameterChangeRepository extends JpaRepository<ObTenantParameterChangeEntity, Long> {

    @Transactional
    void deleteAllByTenantId(Long tenantId);
}
