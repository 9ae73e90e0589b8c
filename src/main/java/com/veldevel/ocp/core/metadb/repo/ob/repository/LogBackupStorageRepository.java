/*
 * Spring Data repository for ObTenantLogBackupStorageEntity rows that are looked up and removed by
 * tenant id.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantLogBackupStorageEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface LogBackupStorageRepository extends JpaRepository<ObTenantLogBackupStorageEntity, Long> {

    Optional<ObTenantLogBackupStorageEntity> findByTenantId(Long tenantId);

    /**
     * A derived delete loads the matching rows and then removes each one inside this transaction.
     */
    @Transactional
    void deleteByTenantId(Long tenantId);
}
