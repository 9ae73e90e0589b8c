/*
 * Static conversions in three directions: cluster answers (ObClusterCompaction, ObZone,
 * ObServerCompaction) become metadb entities, and cluster and zone entities become the API
 * compaction models. Durations come from start and end times through durationSeconds. A zone gets
 * an end time only when its broadcast version is the one it last merged.
 */
package com.veldevel.ocp.obops.internal.cluster.helper;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneCompactionEntity;
import com.veldevel.ocp.obops.cluster.model.ClusterCompaction;
import com.veldevel.ocp.obops.cluster.model.PerformanceTop;
import com.veldevel.ocp.obops.cluster.model.ZoneCompaction;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObClusterCompaction;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;
import com.veldevel.ocp.obsdk.operator.stats.model.ObServerCompaction;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps compaction state between the cluster's answers, the metadb rows and the API models. The
 * version of a round is the cluster's frozen version; a zone works on its broadcast version.
 */
public final class CompactionModelMapper {

    private CompactionModelMapper() {}

    /** The zones are mapped too, into a list the caller may add to. */
    public static ClusterCompaction toDto(ObClusterCompactionEntity entity) {
        // Id, status, times and both versions are copied field by field; broadcastVersion comes
        // from the entity's global broadcast version.
        ClusterCompaction dto = new ClusterCompaction();
        dto.setId(entity.getId());
        dto.setClusterId(entity.getClusterId());
        dto.setVersion(entity.getVersion());
        dto.setStatus(entity.getStatus());
        dto.setFreezeReason(entity.getFreezeReason());
        dto.setFrozenTime(entity.getFrozenTime());
        dto.setStartTime(entity.getStartTime());
        dto.setEndTime(entity.getEndTime());
        dto.setBroadcastVersion(entity.getGlobalBroadcastVersion());
        dto.setFrozenVersion(entity.getFrozenVersion());
        // The list is always a fresh ArrayList, empty when the entity has no zones.
        dto.setZones(new ArrayList<>());
        if (entity.getZones() != null) {
            entity.getZones().forEach(zone -> dto.getZones().add(toDto(zone)));
        }
        return dto;
    }

    /**
     * A zone row maps straight onto ZoneCompaction's constructor, apart from the parsed
     * performance top.
     */
    public static ZoneCompaction toDto(ObZoneCompactionEntity entity) {
        // A blank stored JSON gives a null performance top and is not parsed.
        PerformanceTop performanceTop = StringUtils.isBlank(entity.getPerformanceTopJson()) ? null
                : JsonUtils.fromJson(entity.getPerformanceTopJson(), PerformanceTop.class);
        return new ZoneCompaction(entity.getClusterId(), entity.getZoneName(), entity.getVersion(),
                entity.getStatus(), entity.getStartTime(), entity.getEndTime(), entity.getDurationSeconds(),
                entity.getCompactionTimeout(), performanceTop);
    }

    /** The cluster id is left to the caller. */
    public static ObClusterCompactionEntity toEntity(ObClusterCompaction compaction) {
        // Both version and frozenVersion take the frozen version; id, cluster id, start time and
        // end time stay unset.
        return ObClusterCompactionEntity.builder()
                .version(compaction.getFrozenVersion())
                .status(ObCompactionStatus.fromValue(compaction.getMergeStatus()))
                .frozenVersion(compaction.getFrozenVersion())
                .globalBroadcastVersion(compaction.getGlobalBroadcastVersion())
                .frozenTime(compaction.getFrozenTime())
                .build();
    }

    /**
     * The zone's round is its broadcast version; it has an end time only once it merged that
     * version.
     */
    public static ObZoneCompactionEntity toEntity(ObZone zone, Long clusterId) {
        Long version = zone.getBroadcastVersion();
        // Example: broadcast 6 with last merged 5 is still running, so there is no end time; once
        // last merged reaches 6, the end time is the last merged time. A null broadcast version
        // never gets an end time.
        OffsetDateTime endTime = version != null && Objects.equals(version, zone.getLastMergedVersion())
                ? zone.getLastMergedTime() : null;
        // The duration stays null until the end time is set, since durationSeconds needs both
        // ends.
        return ObZoneCompactionEntity.builder()
                .clusterId(clusterId)
                .zoneName(zone.getZone())
                .version(version)
                .status(ObCompactionStatus.fromValue(zone.getMergeStatus()))
                .startTime(zone.getMergeStartTime())
                .endTime(endTime)
                .durationSeconds(durationSeconds(zone.getMergeStartTime(), endTime))
                .compactionTimeout(Boolean.TRUE.equals(zone.getMergeTimeout()))
                .build();
    }

    public static ObServerCompactionEntity toEntity(ObServerCompaction compaction, Long clusterId) {
        // The server's finish time is its end time, and the duration runs from start to finish.
        return ObServerCompactionEntity.builder()
                .clusterId(clusterId)
                .zoneName(compaction.getZone())
                .svrIp(compaction.getSvrIp())
                .svrPort(compaction.getSvrPort())
                .version(compaction.getVersion())
                .startTime(compaction.getStartTime())
                .endTime(compaction.getFinishTime())
                .durationSeconds(durationSeconds(compaction.getStartTime(), compaction.getFinishTime()))
                .build();
    }

    private static Long durationSeconds(OffsetDateTime start, OffsetDateTime end) {
        // Whole seconds between start and end: 10:00:00 to 10:02:30 gives 150; a null on either
        // side gives null.
        return start == null || end == null ? null : Duration.between(start, end).getSeconds();
    }
}
