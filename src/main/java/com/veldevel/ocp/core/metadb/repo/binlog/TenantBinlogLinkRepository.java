/*
 * Finds the binlog links of one tenant. It returns a list because nothing here limits a tenant to
 * one link.
 */
package com.veldevel.ocp.core.metadb.repo.binlog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TenantBinlogLinkRepository extends JpaRepository<TenantBinlogLinkEntity, Long> {

    List<TenantBinlogLinkEntity> findByTenantId(Long tenantId);
}
