/*
 * Spring Data repository for MetricSampleEntity, reading samples in a time window, for all names
 * or given names, oldest first.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MetricSampleRepository extends JpaRepository<MetricSampleEntity, Long> {

    List<MetricSampleEntity> findByNameInAndTimestampBetweenOrderByTimestampAsc(Collection<String> names, Long from,
            Long to);

    List<MetricSampleEntity> findByTimestampBetweenOrderByTimestampAsc(Long from, Long to);
}
