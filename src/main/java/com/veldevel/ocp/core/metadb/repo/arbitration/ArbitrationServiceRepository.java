/*
 * Queries arbitration services by id, host, group, and a keyword over address or description. It
 * also changes a service's status only when the service still holds an expected status. The
 * keyword searches match the text ip:port built inside the query, so a keyword of ":2882" finds
 * services on that port.
 */
package com.veldevel.ocp.core.metadb.repo.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ArbitrationServiceRepository extends JpaRepository<ArbitrationServiceEntity, Long> {

    List<ArbitrationServiceEntity> findAllByIdIn(Collection<Long> ids);

    /**
     * HostIdEquals is resolved through the host association to host.id.
     */
    List<ArbitrationServiceEntity> findAllByHostIdEquals(Long hostId);

    /**
     * Gives the same rows as findByArbitrationServiceGroupIn, but keyed by group ids, so no group
     * entities have to be loaded first.
     */
    @Query("select a from ArbitrationServiceEntity a where a.arbitrationServiceGroup.id in ?1")
    List<ArbitrationServiceEntity> findAllByArbGroupIdIn(List<Long> groupIds);

    List<ArbitrationServiceEntity> findByArbitrationServiceGroup(ArbitrationServiceGroupEntity group);

    List<ArbitrationServiceEntity> findByArbitrationServiceGroupIn(List<ArbitrationServiceGroupEntity> groups);

    /**
     * Services on the host (any host when hostId is null) whose address or description contains
     * the keyword, in one of the statuses.
     */
    @Query("select a from ArbitrationServiceEntity a where (?1 is null or a.host.id = ?1)"
        + " and (concat(a.svrIp, ':', cast(a.svrPort as String)) like concat('%', ?2, '%')"
        + " or a.description like concat('%', ?2, '%')) and a.status in ?3")
    Page<ArbitrationServiceEntity> findAllByKeywordPageable(Long hostId, String keyword,
        List<ArbitrationServiceStatus> statuses, Pageable pageable);

    /**
     * The same keyword search, further limited to the given service ids.
     */
    @Query("select a from ArbitrationServiceEntity a where (?1 is null or a.host.id = ?1)"
        + " and (concat(a.svrIp, ':', cast(a.svrPort as String)) like concat('%', ?2, '%')"
        + " or a.description like concat('%', ?2, '%')) and a.status in ?3 and a.id in ?4")
    Page<ArbitrationServiceEntity> findAllByKeywordPageable(Long hostId, String keyword,
        List<ArbitrationServiceStatus> statuses, List<Long> ids, Pageable pageable);

    /**
     * Compare-and-set: the status changes to newStatus only if the row still has oldStatus. It
     * returns 1 on success and 0 when the id is missing or the status has already moved, so only
     * one of two callers racing from the same oldStatus gets 1. The context is flushed before the
     * update and cleared after it, so entities loaded earlier must be read again to see the new
     * status.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ArbitrationServiceEntity a set a.status = ?2 where a.id = ?1 and a.status = ?3")
    int compareAndUpdateStatus(Long id, ArbitrationServiceStatus newStatus, ArbitrationServiceStatus oldStatus);
}
