/*
 * Lists the binlog clusters whose metadata lives in one tenant, sorted by name in ascending order.
 */
package com.veldevel.ocp.core.metadb.repo.binlog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BinlogClusterRepository extends JpaRepository<BinlogClusterEntity, Long> {

    List<BinlogClusterEntity> findByMetadbTenantIdOrderByName(Long metadbTenantId);
}
