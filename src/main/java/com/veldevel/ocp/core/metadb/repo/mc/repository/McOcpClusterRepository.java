/*
 * Spring Data repository for McOcpClusterEntity, with a lookup by unique address and one that
 * takes the first row marked leader.
 */
package com.veldevel.ocp.core.metadb.repo.mc.repository;

import com.veldevel.ocp.core.metadb.repo.mc.entity.McOcpClusterEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface McOcpClusterRepository extends JpaRepository<McOcpClusterEntity, Long> {

    Optional<McOcpClusterEntity> findByAddress(String address);

    Optional<McOcpClusterEntity> findFirstByLeaderTrue();
}
