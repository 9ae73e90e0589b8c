/*
 * Spring Data repository for HostServiceEntity, finding, testing and deleting a host's services by
 * host id, type and name.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface HostServiceRepository extends JpaRepository<HostServiceEntity, Long> {

    /**
     * Returns an Optional, so more than one matching row makes the query fail instead of picking
     * one.
     */
    Optional<HostServiceEntity> findByHostIdAndTypeAndName(Long hostId, HostServiceType type, String name);

    /**
     * True if the host has any service of the given type, whatever its name.
     */
    boolean existsByHostIdAndType(Long hostId, HostServiceType type);

    /** A bulk delete: a host loaded in the same transaction keeps its (eager) list of services valid to flush. */
    @Transactional
    @Modifying
    @Query("delete from HostServiceEntity s where s.hostId = ?1 and s.type = ?2 and s.name = ?3")
    int deleteByHostIdAndTypeAndName(Long hostId, HostServiceType type, String name);
}
