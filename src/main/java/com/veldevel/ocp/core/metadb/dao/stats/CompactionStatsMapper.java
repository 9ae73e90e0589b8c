/*
 * Computes average major compaction durations per cluster from the metadb. One JPQL query loads
 * the finished compactions that started inside the window, and the rows are grouped by cluster in
 * memory. Each group is averaged and labelled with its cluster's name and ob id, then the results
 * are ranked longest first and cut to the limit.
 */
package com.veldevel.ocp.core.metadb.dao.stats;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Statistics over the recorded major compactions.
 */
@Component
public class CompactionStatsMapper {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private ObClusterRepository obClusterRepository;

    /**
     * The clusters with the longest average duration of the compactions finished in the last
     * inDays days, longest first, at most limit of them.
     */
    public List<CompactionStats> clustersTopAvgCompactionDuration(List<Long> clusterIds, Integer inDays,
        Integer limit) {
        // A null inDays gives a seven-day window, counted back from the current time in the
        // system's default offset.
        OffsetDateTime since = OffsetDateTime.now().minusDays(inDays == null ? 7 : inDays);
        // Only rows with an end time are averaged. The window filters on start time, so a
        // compaction that began before since is left out even if it ended inside the window.
        List<ObClusterCompactionEntity> finished = entityManager.createQuery(
                "select c from ObClusterCompactionEntity c where c.clusterId in ?1 and c.startTime >= ?2"
                    + " and c.endTime is not null", ObClusterCompactionEntity.class)
            .setParameter(1, clusterIds).setParameter(2, since).getResultList();
        Map<Long, List<ObClusterCompactionEntity>> byCluster = finished.stream()
            .collect(Collectors.groupingBy(ObClusterCompactionEntity::getClusterId));
        return byCluster.entrySet().stream()
            .map(e -> {
                // One repository lookup per cluster group. A cluster that is no longer found still
                // gets its stats, with a null name and a null ob cluster id.
                Optional<ObClusterEntity> cluster = obClusterRepository.findById(e.getKey());
                // Fractions of seconds are dropped for each compaction: durations of 90.4s and
                // 121.9s count as 90 and 121, which average to 105.5.
                double avg = e.getValue().stream()
                    .mapToLong(c -> Duration.between(c.getStartTime(), c.getEndTime()).getSeconds())
                    .average().orElse(0);
                // avgDurationSeconds is always set from a primitive, so the descending sort never
                // meets a null. A null limit keeps every cluster, and a negative one makes
                // Stream.limit throw IllegalArgumentException.
                return CompactionStats.builder().clusterId(e.getKey())
                    .clusterName(cluster.map(ObClusterEntity::getName).orElse(null))
                    .obClusterId(cluster.map(ObClusterEntity::getObClusterId).orElse(null))
                    .compactionCount(e.getValue().size()).avgDurationSeconds(avg).build();
            })
            .sorted(Comparator.comparing(CompactionStats::getAvgDurationSeconds).reversed())
            .limit(limit == null ? Long.MAX_VALUE : limit)
            .collect(Collectors.toList());
    }
}
