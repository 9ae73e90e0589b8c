/*
 * Spring Data repository for ObTenantCompactionEntity; its only added call deletes every row of a
 * tenant id inside a transaction.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantCompactionEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ObTenantCompactionRepository extends JpaRepository<ObTenantCompactionEntity, Long> {

    @Transactional
    void deleteAllByTenantId(Long tenantId);
}
