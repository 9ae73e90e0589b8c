/*
 * Deletes arbitration status rows, either by cluster or by age.
 */
package com.veldevel.ocp.core.monitordb.repo.ob;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ObServerArbitrationStatusRepository extends JpaRepository<ObServerArbitrationStatusEntity, Long> {

    /**
     * Each delete runs in a transaction and returns the number of rows removed.
     */
    @Transactional
    long deleteByClusterIdIn(Collection<Long> clusterIds);

    /**
     * The bound is in epoch seconds; it is strictly less than, so rows at exactly that time stay.
     */
    @Transactional
    long deleteByTimestampLessThan(Long timestamp);
}
