/*
 * Stateless static mappings between compaction data read from OB, the entities that store it, and
 * the API models, plus merging of mini compaction samples into time ranges. For major compactions,
 * an ObTenantCompaction maps either straight to a TenantCompaction model or to an
 * ObTenantCompactionEntity; lists of those entities then map to a TenantCompactionHistory, one
 * duration each. For mini compactions, an ObTenantMiniInfo maps to a monitordb entity tagged with
 * a sample timestamp, and fillMiniCompactionHistory folds a list of those entities into ranges
 * whose times overlap.
 */
package com.veldevel.ocp.obops.internal.tenant.helper;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.constant.ob.tenant.TenantCompactionResult;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.monitordb.repo.ob.ObTenantMiniCompactionEntity;
import com.veldevel.ocp.obops.tenant.model.TenantCompaction;
import com.veldevel.ocp.obops.tenant.model.TenantCompactionHistory;
import com.veldevel.ocp.obops.tenant.model.TenantCompactionHistory.CompactionDuration;
import com.veldevel.ocp.obops.tenant.model.TenantMiniCompactionHistory;
import com.veldevel.ocp.obops.tenant.model.TenantMiniCompactionHistory.MiniCompactionDuration;
import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompaction;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObTenantMiniInfo;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class TenantCompactionHelper {
    /**
     * Both tenantId and obTenantId take the value of compaction.getTenantId().
     */
    public static TenantCompaction mapToModel(ObTenantCompaction compaction) {
        TenantCompaction model = TenantCompaction.builder()
                .broadcastScn(compaction.getBroadcastScn())
                .frozenScn(compaction.getFrozenScn())
                .error(compaction.getError())
                .lastScn(compaction.getLastScn())
                .status(compaction.getStatus())
                .suspend(compaction.getSuspend())
                .tenantId(compaction.getTenantId())
                .obTenantId(compaction.getTenantId())
                .errorInfo(compaction.getInfo()).build();
        OffsetDateTime startTime = compaction.getStartTime();
        OffsetDateTime finishTime = compaction.getLastFinishTime();
        // An epoch-second of zero is treated as unset; an instant such as 1970-01-01T00:00Z leaves
        // the field null. The same applies to the finish time.
        if (startTime != null && startTime.toEpochSecond() != 0) {
            model.setStartTime(startTime);
        }
        if (finishTime != null && finishTime.toEpochSecond() != 0) {
            model.setLastFinishTime(finishTime);
        }
        return model;
    }

    /**
     * One CompactionDuration per entity, in list order; an empty list gives an empty compaction
     * list.
     */
    public static TenantCompactionHistory mapToModel(Long tenantId, Long obTenantId, String tenantName,
            List<ObTenantCompactionEntity> entities) {
        TenantCompactionHistory history = new TenantCompactionHistory();
        history.setObTenantId(obTenantId);
        history.setTenantId(tenantId);
        history.setTenantName(tenantName);

        List<CompactionDuration> durations = entities.stream()
                .map(TenantCompactionHelper::mapToDuration)
                .collect(Collectors.toList());
        history.setCompactionList(durations);
        return history;
    }

    public static ObTenantCompactionEntity mapToEntity(Long tenantId, ObTenantCompaction compaction) {
        ObTenantCompactionEntity entity = new ObTenantCompactionEntity();
        entity.setTenantId(tenantId);
        // The status is derived from the whole compaction record, not from a single field.
        entity.setStatus(TenantCompactionResult.fromCompaction(compaction));
        // Collected-stats fields start as false and zero.
        entity.setStatsCollected(false);
        entity.setMaxMiniFreezeCount(0L);
        entity.setMaxMemPercent(0L);

        // The stored frozenScn comes from the broadcast SCN, not from getFrozenScn.
        entity.setFrozenScn(compaction.getBroadcastScn());
        entity.setStartTime(compaction.getStartTime());
        entity.setLastFinishTime(compaction.getLastFinishTime());
        entity.setErrorInfo(compaction.getInfo());
        entity.setObTenantId(compaction.getTenantId());
        return entity;
    }

    /**
     * The timestamp tags the sample. The cluster name is read through getObCluster, so the tenant
     * entity must carry its cluster.
     */
    public static ObTenantMiniCompactionEntity mapToEntity(Long timestamp, ObTenantEntity tenant,
            ObTenantMiniInfo compaction) {
        ObTenantMiniCompactionEntity entity = new ObTenantMiniCompactionEntity();
        entity.setTenantId(tenant.getId());
        entity.setClusterName(tenant.getObCluster().getName());
        entity.setObClusterId(tenant.getClusterId());
        entity.setTimestamp(timestamp);
        entity.setMaxFinishTime(compaction.getMaxFinishTime());
        entity.setMinStartTime(compaction.getMinStartTime());
        entity.setTabletCount(compaction.getTabletCount());
        entity.setTotalOccupySize(compaction.getOccupySize());
        entity.setTotalRowCount(compaction.getTotalRowCount());
        return entity;
    }

    /**
     * Walks the entities in the given order and keeps one open range. An entity that starts after
     * the open range's end closes it and opens a new range, unless that end is the
     * OffsetDateTime.MIN instance, compared by reference. Otherwise the entity extends the end to
     * the later finish and adds its size and rows. Example: the open range is [10,20]; an entity
     * [15,30] starts at 15, not after 20, so the range becomes [10,30]. An entity [40,50] then
     * starts after 30, so [10,30] is added and [40,50] opens.
     */
    public static TenantMiniCompactionHistory fillMiniCompactionHistory(TenantMiniCompactionHistory history,
            List<ObTenantMiniCompactionEntity> entities) {
        List<MiniCompactionDuration> durations = Lists.newArrayList();
        MiniCompactionDuration duration = MiniCompactionDuration.empty();

        for (ObTenantMiniCompactionEntity entity : entities) {
            OffsetDateTime startTime = TimeUtils.ofEpochMicro(entity.getMinStartTime());
            OffsetDateTime endTime = TimeUtils.ofEpochMicro(entity.getMaxFinishTime());
            Long occupySize = entity.getTotalOccupySize();
            Long totalRows = entity.getTotalRowCount();

            // The range start only ever moves earlier.
            if (startTime.compareTo(duration.getStartTime()) < 0) {
                duration.setStartTime(startTime);
            }
            if (startTime.compareTo(duration.getEndTime()) > 0 && duration.getEndTime() != OffsetDateTime.MIN) {
                durations.add(duration);
                duration = MiniCompactionDuration.builder()
                        .startTime(startTime)
                        .endTime(endTime)
                        .dataSize(occupySize)
                        .totalRows(totalRows)
                        .build();
            } else {
                duration.setEndTime(max(endTime, duration.getEndTime()));
                duration.setDataSize(duration.getDataSize() + occupySize);
                duration.setTotalRows(duration.getTotalRows() + totalRows);
            }
        }
        // The last open range is added only when there was at least one entity, so empty input
        // yields an empty list rather than the placeholder range.
        if (CollectionUtils.isNotEmpty(entities)) {
            durations.add(duration);
        }
        history.setMiniCompactionList(durations);
        return history;
    }

    /**
     * The end time is set only for SUCCESS or FAIL; any other status leaves it null even if a
     * finish time is stored.
     */
    private static CompactionDuration mapToDuration(ObTenantCompactionEntity entity) {
        CompactionDuration duration = new CompactionDuration();
        duration.setStartTime(entity.getStartTime());
        if (TenantCompactionResult.SUCCESS.equals(entity.getStatus())
                || TenantCompactionResult.FAIL.equals(entity.getStatus())) {
            duration.setEndTime(entity.getLastFinishTime());
        }
        duration.setResult(entity.getStatus());
        duration.setReason(entity.getReason());
        duration.setFrozenScn(entity.getFrozenScn());
        duration.setErrorInfo(entity.getErrorInfo());
        return duration;
    }

    /**
     * On equal instants o2 is returned.
     */
    private static OffsetDateTime max(OffsetDateTime o1, OffsetDateTime o2) {
        if (o1.compareTo(o2) > 0) {
            return o1;
        } else {
            return o2;
        }
    }
}
