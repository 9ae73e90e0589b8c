/*
 * Tracks the compaction state of one cluster and stores it in the metadata store.
 * collectForObCluster loads the latest recorded compaction and the live one from the operate
 * service, then does one of three things: it saves the live one as a new record, copies a changed
 * status onto the record, or writes nothing. When the record is IDLE, its stats are not yet
 * collected and the timeout has not passed, postCollect gathers zone, server, tenant and
 * performance data and then flags the stats as collected. CompactionCollectContext holds both
 * entities for a single call and answers the version and status checks.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.UtcOffsetDateTimeConverter;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantCompactionStatsEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.CompactionCollectService;
import com.veldevel.ocp.obops.cluster.CompactionOperateService;
import com.veldevel.ocp.obops.cluster.model.ClusterCompaction;
import com.veldevel.ocp.obops.cluster.model.CompactionReason;
import com.veldevel.ocp.obops.cluster.model.PerformanceTop;
import com.veldevel.ocp.obops.cluster.model.ZoneCompaction;
import com.veldevel.ocp.obops.internal.cluster.helper.CompactionModelMapper;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;
import com.veldevel.ocp.obsdk.util.model.ObConfigMoment;
import com.veldevel.ocp.service.common.SystemTimeService;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class CompactionCollectServiceImpl implements CompactionCollectService {

    /**
     * Shared by all calls; used only to turn a compaction's frozen time into a LocalDateTime for
     * the duty-time check.
     */
    private static final UtcOffsetDateTimeConverter TIME_CONVERTER = new UtcOffsetDateTimeConverter();

    /**
     * Window after the recorded end time during which post-collect may still run. With end
     * 10:00:00 and 600 seconds, a call after 10:10:00 skips post-collect.
     */
    @Value("${ocp.operation.ob.compaction.collect-timeout-seconds:600}")
    private long collectTimeoutSeconds = 600;

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private CompactionDaoManagerImpl compactionDaoManager;
    @Autowired
    private CompactionOperateService compactionOperateService;
    @Autowired
    private ClusterMetricService clusterMetricService;
    @Autowired
    private SystemTimeService systemTimeService;

    @Override
    public ClusterCompaction collectForObCluster(Long clusterId) {
        Validate.notNull(clusterId, "clusterId is null");
        ObClusterOverview cluster = clusterDaoManager.nullSafeGetClusterOverview(clusterId);
        ObClusterStatus status = cluster.getStatus();
        // Read before the status check so a cluster that is not RUNNING still returns its last
        // record, or an empty ClusterCompaction if none exists.
        ObClusterCompactionEntity recordedCompactionEntity = recordedCompaction(clusterId);
        if (!ObClusterStatus.RUNNING.equals(status)) {
            log.info("Skip collect for not RUNNING cluster, clusterId={}, status={}", clusterId, status);
            return Objects.isNull(recordedCompactionEntity) ? new ClusterCompaction()
                : CompactionModelMapper.toDto(recordedCompactionEntity);
        }

        CompactionCollectContext context = new CompactionCollectContext();
        context.setClusterId(clusterId);
        context.setObClusterId(cluster.getObClusterId());
        context.setClusterName(cluster.getName());
        context.setRecordedCompaction(recordedCompactionEntity);

        ObClusterCompactionEntity currentCompactionEntity =
            compactionOperateService.currentCompactionWithZones(clusterId);
        context.setCurrentCompaction(currentCompactionEntity);
        // Throws before anything is saved if the live version is null or lower than the recorded
        // one; this also makes the unboxing of getVersion on the next check safe.
        validateVersion(context);

        if (currentCompactionEntity.getVersion() == 1) {
            // version 1 is the initial version, the first compaction will be version 2
            log.info("Skip collect for version 1, the first compaction will be version 2");
            // Start and end times are cleared only on the returned entity; nothing is persisted
            // for version 1.
            currentCompactionEntity.setStartTime(null);
            currentCompactionEntity.setEndTime(null);
            return CompactionModelMapper.toDto(currentCompactionEntity);
        }

        // A new version saves the live entity and makes it the record, so the post-collect check
        // below never sees a null record.
        if (context.isNewCompaction()) {
            initCurrentCompaction(context);
            log.info("Init current compaction successful for cluster {}, context {}", clusterId, context);
        } else if (context.shouldUpdateStatus()) {
            ObClusterCompactionEntity current = context.getCurrentCompaction();
            ObClusterCompactionEntity recorded = context.getRecordedCompaction();
            ObCompactionStatus previousStatus = context.getRecordedStatus();
            // Only status and end time are copied, so fields such as the freeze reason and the
            // stats-collected flag of the existing record are kept.
            recorded.setStatus(current.getStatus());
            recorded.setEndTime(current.getEndTime());
            compactionDaoManager.saveClusterCompaction(recorded);
            log.info("Update cluster {} compaction status: from {} to {}", clusterId, previousStatus,
                current.getStatus());
        }

        // The timeout is evaluated only after IDLE and not-collected both hold, so a missing end
        // time fails validation only in that case.
        if (context.shouldDoPostCollect()) {
            return postCollect(context);
        }
        // Returns the stored record, not the live entity, for every path that skips post-collect.
        return CompactionModelMapper.toDto(context.getRecordedCompaction());
    }

    /**
     * prerequisite: compaction status should be IDLE, stats not collected
     *
     * @param context collect context
     * @return cluster compaction built from the current compaction
     */
    ClusterCompaction postCollect(CompactionCollectContext context) {
        Long clusterId = context.getClusterId();
        Long version = context.getCurrentVersion();
        log.info("compaction post collect start, clusterId={}, version={}", clusterId, version);

        ObClusterCompactionEntity recordedCompaction = context.getRecordedCompaction();
        ObClusterCompactionEntity currentCompaction = context.getCurrentCompaction();

        // The DTO's zone list is the one that gets performance data attached and is returned, so
        // the caller receives the enriched zones.
        ClusterCompaction clusterCompaction = CompactionModelMapper.toDto(currentCompaction);
        // Zone records are saved at most once per record: only when the record has no zones and
        // the live compaction has some.
        if (CollectionUtils.isEmpty(recordedCompaction.getZones()) && !CollectionUtils
            .isEmpty(currentCompaction.getZones())) {
            recordedCompaction.setZones(currentCompaction.getZones());
            compactionDaoManager.saveZoneCompactions(recordedCompaction);
            log.info("save zone compactions, zoneCount={}", currentCompaction.getZones().size());
        }

        OffsetDateTime startTime = currentCompaction.getStartTime();
        // Server rows are looked up by version together with the live start time.
        List<ObServerCompactionEntity> obServerCompactions = compactionOperateService.serverCompactionsByVersion(
            clusterId, version, startTime);
        log.info("collect server compactions, serverCount={}", obServerCompactions.size());

        // Tenant stats use the recorded entity's start time and version, not the live one's.
        List<ObTenantCompactionStatsEntity> tenantCompactionStatsList = tenantCompactionStats(recordedCompaction);

        log.info("collect tenant compaction stats, tenantCount={}", tenantCompactionStatsList.size());
        List<ZoneCompaction> zones = clusterCompaction.getZones();
        // One metric query per zone; each ZoneCompaction is changed in place before all zones are
        // saved together.
        for (ZoneCompaction zone : zones) {
            PerformanceTop performanceTop = clusterMetricService.performanceTopOfZoneCompaction(clusterId, zone);
            zone.setPerformanceTop(performanceTop);
        }
        compactionDaoManager.savePerformanceTopForZones(clusterId, zones);

        compactionDaoManager.saveServerCompactions(obServerCompactions);

        compactionDaoManager.saveTenantCompactionStatsList(tenantCompactionStatsList);

        // The flag is set last, so if an earlier save throws it is never reached and a later call
        // within the timeout runs post-collect again.
        compactionDaoManager.setClusterStatsCollected(clusterId, version);

        log.info("compaction post collect done, clusterId={}, version={}", clusterId, version);

        return clusterCompaction;
    }

    /**
     * Builds one stats row per tenant that appears in either metric, over a window that ends at
     * this compaction's start.
     */
    private List<ObTenantCompactionStatsEntity> tenantCompactionStats(ObClusterCompactionEntity collectCompaction) {
        Long clusterId = collectCompaction.getClusterId();
        OffsetDateTime currentStartTime = collectCompaction.getStartTime();
        OffsetDateTime queryEndTime = currentStartTime;
        Long collectVersion = collectCompaction.getVersion();
        // Fetches the previous version's record to narrow the window; it is null when that version
        // was never recorded.
        ObClusterCompactionEntity lastCompaction =
            compactionDaoManager.getClusterCompactionByVersion(clusterId, collectVersion - 1);
        OffsetDateTime lastStartTime = lastCompaction == null ? null : lastCompaction.getStartTime();

        // default query range [currentStartTime - 1 hour, currentStartTime]
        OffsetDateTime queryStartTime = queryEndTime.minusHours(1);
        // Example with a current start of 10:00 and a default window of 09:00–10:00. A last start
        // of 09:30 narrows it to 09:30–10:00, a last start of 08:00 keeps 09:00, and a last start
        // of 10:30 only logs a warning and keeps 09:00.
        if (lastStartTime != null) {
            if (lastStartTime.isAfter(currentStartTime)) {
                log.warn("last compaction start after current compaction, lastStartTime={}, collectCompaction={}",
                    lastStartTime, collectCompaction);
            } else if (lastStartTime.isAfter(queryStartTime)) {
                queryStartTime = lastStartTime;
            }
        }

        List<Pair<String, Double>> tenantsFreezeCount =
            clusterMetricService.maxMetricValueGroupBy(clusterId, "freeze_count", queryStartTime, queryEndTime,
                "tenant_name");
        List<Pair<String, Double>> tenantsMemstorePercent =
            clusterMetricService.maxMetricValueGroupBy(clusterId, "memstore_percent", queryStartTime, queryEndTime,
                "tenant_name");
        // Collectors.toMap throws IllegalStateException if a metric returns the same tenant name
        // twice.
        Map<String, Double> tenant2FreezeCount =
            tenantsFreezeCount.stream().collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
        Map<String, Double> tenant2MemstorePercent =
            tenantsMemstorePercent.stream().collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
        // The union of tenant names from both metrics; a tenant missing from one metric gets 0 for
        // that value.
        Set<String> allTenantSet = tenantsFreezeCount.stream().map(Pair::getLeft).collect(Collectors.toSet());
        allTenantSet.addAll(tenantsMemstorePercent.stream().map(Pair::getLeft).collect(Collectors.toSet()));
        List<String> allTenant = new ArrayList<>(allTenantSet);

        return allTenant.stream()
            .map(tenantName -> {
                ObTenantCompactionStatsEntity entity = new ObTenantCompactionStatsEntity();
                entity.setClusterId(clusterId);
                entity.setTenantName(tenantName);
                entity.setVersion(collectVersion);
                // longValue truncates, so a maximum of 85.7 is stored as 85.
                entity.setMaxMinorFreezeCount(Optional.ofNullable(tenant2FreezeCount.get(tenantName)).orElse(0D).longValue());
                entity.setMaxMemstorePercentBeforeCompact(Optional.ofNullable(tenant2MemstorePercent.get(tenantName)).orElse(0D).longValue());
                return entity;
            })
            .collect(Collectors.toList());
    }

    /**
     * The freeze reason is worked out before saving. The entity returned by the save becomes the
     * record, so all later steps in the call operate on the stored copy.
     */
    private void initCurrentCompaction(CompactionCollectContext context) {
        ObClusterCompactionEntity currentCompaction = context.getCurrentCompaction();
        String freezeReason =
            analyzeFreezeReason(context.getClusterId(), currentCompaction.getVersion(),
                currentCompaction.getFrozenTime());
        currentCompaction.setFreezeReason(freezeReason);
        ObClusterCompactionEntity recordedEntity = compactionDaoManager.saveClusterCompaction(currentCompaction);
        context.setRecordedCompaction(recordedEntity);
    }


    private void validateVersion(CompactionCollectContext context) {
        Long currentVersion = context.getCurrentVersion();
        // A null live version ends here with Validate's NullPointerException; a null recorded
        // version passes, because nothing has been recorded yet.
        Validate.notNull(currentVersion, "currentVersion is null");
        Long recordedVersion = context.getRecordedVersion();
        // With a recorded version of 5 and a live version of 4, this throws; equal versions pass.
        if (recordedVersion != null && recordedVersion > currentVersion) {
            String failedReason = String.format(
                "recordedVersion greater than currentVersion, recordedVersion=%d, currentVersion=%d",
                recordedVersion, currentVersion);
            log.warn("Validate compaction version failed: {}", failedReason);
            throw new RuntimeException(failedReason);
        }
    }

    private ObClusterCompactionEntity recordedCompaction(Long clusterId) {
        // Returns null when the cluster has no recorded compaction.
        return compactionDaoManager.getLatestClusterCompaction(clusterId);
    }

    /**
     * Checks run in a fixed order: a standby cluster is reported as primary-triggered; a missing
     * frozen event gives unknown; a non-zero tenant id gives that tenant's name; tenant id 0 falls
     * through to the duty-time comparison.
     */
    String analyzeFreezeReason(Long clusterId, Long version, OffsetDateTime frozenTime) {
        ObClusterOverview overview = clusterDaoManager.nullSafeGetClusterOverview(clusterId);

        if (ObClusterType.STANDBY == overview.getType()) {
            return CompactionReason.PRIMARY_CLUSTER_TRIGGER.getKey();
        }
        Long obTenantId = compactionOperateService.obTenantIdOfFrozenEvent(clusterId, version, frozenTime);
        if (Objects.isNull(obTenantId)) {
            return CompactionReason.UNKNOWN.getKey();
        }
        if (obTenantId != 0L) {
            // The tenant's own name is returned as the reason; if the id no longer resolves to a
            // name, the deleted-tenant key is used instead.
            String tenantName = compactionOperateService.tenantNameByObTenantId(clusterId, obTenantId)
                .orElse(CompactionReason.DELETED_TENANT.getKey());
            return tenantName;
        }
        ObConfigMoment majorFreezeDutyTime = compactionOperateService.majorFreezeDutyTime(clusterId);
        log.info("majorFreezeDutyTime={}", majorFreezeDutyTime);
        // With the duty time disabled, any cluster-level freeze counts as manual.
        if (majorFreezeDutyTime.isDisable()) {
            return CompactionReason.MANUAL_TRIGGER.getKey();
        }
        LocalDateTime compactFrozenTime = TIME_CONVERTER.toLocal(frozenTime);
        // Only hour and minute are compared, and seconds are ignored. With a duty time of 02:00, a
        // local frozen time of 02:00:37 gives daily merge, while 02:01:00 gives manual.
        if (compactFrozenTime.getHour() == majorFreezeDutyTime.getHour()
            && compactFrozenTime.getMinute() == majorFreezeDutyTime.getMinute()) {
            return CompactionReason.DAILY_MERGE.getKey();
        }
        return CompactionReason.MANUAL_TRIGGER.getKey();
    }

    @Data
    private class CompactionCollectContext {

        private Long clusterId;
        private String clusterName;
        private Long obClusterId;
        private ObClusterCompactionEntity recordedCompaction;
        private ObClusterCompactionEntity currentCompaction;

        /**
         * Null-safe accessor: returns null when no record exists, which isNewCompaction treats as
         * a new compaction.
         */
        Long getRecordedVersion() {
            return recordedCompaction == null ? null : recordedCompaction.getVersion();
        }

        Long getCurrentVersion() {
            return currentCompaction == null ? null : currentCompaction.getVersion();
        }

        /**
         * Throws when there is no record; shouldUpdateStatus calls this only after isNewCompaction
         * returns false, which means a record exists.
         */
        ObCompactionStatus getRecordedStatus() {
            Validate.notNull(recordedCompaction);
            return recordedCompaction.getStatus();
        }

        ObCompactionStatus getCurrentStatus() {
            Validate.notNull(currentCompaction);
            return currentCompaction.getStatus();
        }

        boolean shouldUpdateStatus() {
            // True on any difference in status, e.g. a record in a running state with a live
            // status of IDLE; the caller then copies the status and end time.
            return !getRecordedStatus().equals(getCurrentStatus());
        }

        boolean shouldDoPostCollect() {
            Validate.notNull(recordedCompaction);
            return ObCompactionStatus.IDLE.equals(recordedCompaction.getStatus())
                && !recordedCompaction.isStatsCollected() && !isCollectTimeout();
        }

        boolean isCollectTimeout() {
            // Called only after the record is IDLE and its stats are not collected; an IDLE record
            // without an end time fails here.
            Validate.notNull(recordedCompaction, "unable to judge collect timeout, recordedCompaction is null");
            OffsetDateTime endTime = recordedCompaction.getEndTime();
            Validate.notNull(endTime, "unable to judge collect timeout, endTime is null");
            OffsetDateTime nowOffsetDateTime = systemTimeService.nowOffsetDateTime();
            // Strictly after end plus timeout; a call at exactly the boundary second still counts
            // as within the window.
            return endTime.plusSeconds(collectTimeoutSeconds).isBefore(nowOffsetDateTime);
        }

        boolean isNewCompaction() {
            Long currentVersion = getCurrentVersion();
            Validate.notNull(currentVersion, "currentVersion is null");

            // recorded compaction not exists, new
            Long recordedVersion = getRecordedVersion();
            // No prior record at all means the live compaction must be saved as new.
            if (recordedVersion == null) {
                log.info("new compaction detected, recordedCompaction not found");
                return true;
            }

            // recordedVersion < currentVersion, new
            if (recordedVersion < currentVersion) {
                log.info("new compaction detected, recordedVersion={}, currentVersion={}", recordedVersion,
                    currentVersion);
                return true;
            }
            return false;
        }

    }

}
