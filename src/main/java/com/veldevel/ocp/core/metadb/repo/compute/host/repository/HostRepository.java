/*
 * Spring Data repository for HostEntity, with a lookup by inner IP and a bulk update of data
 * center ids.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface HostRepository extends JpaRepository<HostEntity, Long> {

    Optional<HostEntity> findByInnerIpAddress(String innerIpAddress);

    /**
     * Runs as one update statement that bypasses loaded entities; clearAutomatically then clears
     * the persistence context so later reads see the new idcId. Returns the number of rows
     * changed.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("update HostEntity h set h.idcId = :idcId where h.id in :hostIds")
    int updateHostIdcId(@Param("hostIds") List<Long> hostIds, @Param("idcId") Long idcId);
}
