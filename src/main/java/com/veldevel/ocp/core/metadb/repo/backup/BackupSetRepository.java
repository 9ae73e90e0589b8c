/*
 * Finds the backup sets of one data path, or of one tenant, in a given status. Results are ordered
 * by endTime ascending, so the earliest restore point comes first.
 */
package com.veldevel.ocp.core.metadb.repo.backup;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BackupSetRepository extends JpaRepository<BackupSetEntity, Long> {

    List<BackupSetEntity> findByDataPathAndStatusOrderByEndTimeAsc(String dataPath, BackupSetEntity.Status status);

    List<BackupSetEntity> findByTenantIdAndStatusOrderByEndTimeAsc(Long tenantId, BackupSetEntity.Status status);
}
