/*
 * Reads core bindings by cluster or by server, and removes a server's binding.
 */
package com.veldevel.ocp.core.metadb.repo.bindcpucore;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface CpuCoreBindRepository extends JpaRepository<CpuCoreBindEntity, Long> {

    List<CpuCoreBindEntity> findByClusterId(Long clusterId);

    /**
     * With an Optional return, two rows for one server make Spring Data throw
     * IncorrectResultSizeDataAccessException.
     */
    Optional<CpuCoreBindEntity> findByServerId(Long serverId);

    /**
     * Runs in its own transaction when none is open and returns the number of rows removed.
     */
    @Transactional
    long deleteByServerId(Long serverId);
}
