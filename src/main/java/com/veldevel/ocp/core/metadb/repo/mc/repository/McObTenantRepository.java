/*
 * Spring Data repository for McObTenantEntity, with derived lookups by platform cluster, cluster
 * and tenant names or ids, primary tenant and service name, and a batch delete.
 */
package com.veldevel.ocp.core.metadb.repo.mc.repository;

import com.veldevel.ocp.core.metadb.repo.mc.entity.McObTenantEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface McObTenantRepository extends JpaRepository<McObTenantEntity, Long> {

    /**
     * Returns at most one row, since the table is unique on platform cluster id and tenant id.
     */
    Optional<McObTenantEntity> findByOcpClusterIdAndTenantId(Long ocpClusterId, Long tenantId);

    List<McObTenantEntity> findByClusterNameAndTenantName(String clusterName, String tenantName);

    List<McObTenantEntity> findByClusterNameAndTenantId(String clusterName, Long tenantId);

    List<McObTenantEntity> findByClusterNameInAndObTenantId(Collection<String> clusterNames, Long obTenantId);

    List<McObTenantEntity> findByPrimaryTenantOcpClusterIdAndPrimaryTenantId(Long primaryTenantOcpClusterId,
            Long primaryTenantId);

    List<McObTenantEntity> findByServiceName(String serviceName);

    List<McObTenantEntity> findByOcpClusterId(Long ocpClusterId);

    /**
     * Removes the given tenants of one platform cluster in its own transaction, returning the
     * count.
     */
    @Transactional
    long deleteByOcpClusterIdAndTenantIdIn(Long ocpClusterId, Collection<Long> tenantIds);
}
