/*
 * Repository of server event rows.
 */
package com.veldevel.ocp.core.monitordb.repo.ob;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObClusterServerEventRepository extends JpaRepository<ObClusterServerEventEntity, Long> {

    /**
     * The cluster's latest event by event time, empty when it has none.
     */
    Optional<ObClusterServerEventEntity> findFirstByClusterIdOrderByTimestampDesc(Long clusterId);
}
