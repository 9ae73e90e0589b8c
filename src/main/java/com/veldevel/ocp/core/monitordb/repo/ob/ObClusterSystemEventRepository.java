/*
 * Reads the root service events of a cluster: either the latest one, or one page filtered by time
 * range, modules and events.
 */
package com.veldevel.ocp.core.monitordb.repo.ob;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ObClusterSystemEventRepository extends JpaRepository<ObClusterSystemEventEntity, Long> {

    /**
     * Orders by the timestamp property, which is stored in event_time.
     */
    Optional<ObClusterSystemEventEntity> findFirstByClusterIdOrderByTimestampDesc(Long clusterId);

    /**
     * Events of the cluster in [startTime, endTime] (a null bound is open); a null module or event
     * list does not filter.
     */
    default Page<ObClusterSystemEventEntity> findAllByClusterAndTimeAndModuleAndEvent(Long clusterId,
        OffsetDateTime startTime, OffsetDateTime endTime, List<String> modules, List<String> events,
        Pageable pageable) {
        // Each null list becomes a flag that switches its filter off, plus a one-element
        // placeholder list, because the query's IN clause needs a non-null list. For example, null
        // modules give allModules true, and then ?5 is never compared.
        return findByFilter(clusterId, startTime, endTime, modules == null,
            modules == null ? Collections.singletonList("") : modules, events == null,
            events == null ? Collections.singletonList("") : events, pageable);
    }

    /**
     * Each condition is skipped by its flag or null bound. For example, with startTime null and
     * allEvents true, only clusterId, endTime and the module list filter the rows.
     */
    @Query("select e from ObClusterSystemEventEntity e where e.clusterId = ?1"
        + " and (?2 is null or e.timestamp >= ?2) and (?3 is null or e.timestamp <= ?3)"
        + " and (?4 = true or e.module in ?5) and (?6 = true or e.event in ?7)")
    Page<ObClusterSystemEventEntity> findByFilter(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime,
        boolean allModules, List<String> modules, boolean allEvents, List<String> events, Pageable pageable);
}
