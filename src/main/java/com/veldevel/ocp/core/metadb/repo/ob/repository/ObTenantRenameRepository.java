/*
 * Spring Data repository for ObTenantRenameEntity; its only added call deletes all rows of a
 * tenant inside a transaction.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantRenameEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ObTenantRenameRepository extends JpaRepository<ObTenantRenameEntity, Long> {

    @Transactional
    void deleteAllByTenantId(Long tenantId);
}
