/*
 * Returns the newest strategy by highest id: one for a tenant, or, through the IsNull variant, the
 * cluster's own strategy.
 */
package com.veldevel.ocp.core.metadb.repo.backup;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BackupStrategyRepository extends JpaRepository<BackupStrategyEntity, Long> {

    Optional<BackupStrategyEntity> findFirstByClusterIdAndTenantIdOrderByIdDesc(Long clusterId, Long tenantId);

    Optional<BackupStrategyEntity> findFirstByClusterIdAndTenantIdIsNullOrderByIdDesc(Long clusterId);
}
