/*
 * Works on a live cluster through SDK operators and turns what it reads into compaction entities
 * for the metadata layer. The two control actions, clearing the error flag and triggering a major
 * compaction, use operators for the logged-in user. Both first check, through the stored cluster
 * overview, that the cluster version is before 4.0.0.0. Every read uses system-user operators. The
 * current-compaction read merges live cluster and zone state and derives the start and end times
 * from the zones. Several lookups are lenient: server compactions may be taken from the previous
 * version, and tenant names or frozen-event tenant ids come back empty or null instead of failing.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.time.UtcOffsetDateTimeConverter;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneCompactionEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.CompactionOperateService;
import com.veldevel.ocp.obops.cluster.helper.ClusterValidateUtils;
import com.veldevel.ocp.obops.internal.cluster.helper.CompactionModelMapper;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.StatsOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObClusterCompaction;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.cluster.model.RootServiceEvent;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;
import com.veldevel.ocp.obsdk.operator.stats.model.PartitionVersionStats;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.obsdk.util.model.ObConfigMoment;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CompactionOperateServiceImpl implements CompactionOperateService {

    /**
     * Converts OffsetDateTime bounds into SQL Timestamps for the root-service event query window.
     */
    private static final UtcOffsetDateTimeConverter TIME_CONVERTER = new UtcOffsetDateTimeConverter();

    // 2 minutes
    private static final long SERVER_COMPACTION_COMPATIBLE_MATCH_START_TIME_MAX_GAP_SECONDS = 2 * 60;

    /**
     * Operators acting as the logged-in user. They are used only by the clear-flag and trigger
     * actions.
     */
    @Autowired
    private UserObOperatorFactory loginUserObOperatorFactory;

    /**
     * System-user operators, used by every read method in this class.
     */
    @Autowired
    private SystemObOperatorFactory systemUserObOperatorFactory;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Override
    public void clearCompactionErrorFlagForObCluster(Long clusterId) {
        Validate.notNull(clusterId, "clusterId is null");
        validateVersion(clusterId);
        ClusterOperator operator = loginUserObOperatorFactory.createClusterOperator(clusterId);
        operator.clearCompactionErrorFlag();
        log.info("clear compaction error flag done, clusterId={}", clusterId);
    }

    @Override
    public void triggerCompactionForObCluster(Long clusterId) {
        Validate.notNull(clusterId, "clusterId is null");
        ObClusterOverview clusterOverview = clusterDaoManager.nullSafeGetClusterOverview(clusterId);
        validateVersion(clusterOverview);
        // Checks run in order: version, not read-only, reachable status, then not standby. For
        // example, a standby cluster that is also unreachable reports the access error, not the
        // primary-only error.
        ClusterValidateUtils.checkNotReadOnly(clusterOverview);

        ObClusterStatus status = clusterOverview.getStatus();
        // Both canBeConnected and not isUnavailable must hold. Otherwise OB_CLUSTER_CAN_NOT_ACCESS
        // is raised before the cluster type is looked at.
        ExceptionUtils.require(status.canBeConnected() && !status.isUnavailable(),
                ErrorCodes.OB_CLUSTER_CAN_NOT_ACCESS);
        if (ObClusterType.STANDBY.equals(clusterOverview.getType())) {
            log.info("unable to trigger compaction for STANDBY cluster, clusterId={}", clusterId);
            throw new BadRequestException(ErrorCodes.OB_CLUSTER_COMPACTION_TRIGGER_PRIMARY_ONLY, clusterId);
        }
        ClusterOperator operator = loginUserObOperatorFactory.createClusterOperator(clusterId);
        operator.triggerCompaction();
        log.info("trigger compaction done, clusterId={}", clusterId);
    }

    @Override
    public ObClusterCompactionEntity currentCompactionWithZones(Long clusterId) {
        Validate.notNull(clusterId, "clusterId is null");
        ClusterOperator clusterOperator = systemUserObOperatorFactory.createClusterOperator(clusterId);
        ObClusterCompaction clusterCompaction = clusterOperator.getClusterCompaction();
        // The entity is built from live data and is not persisted here. The mapper does not
        // receive clusterId, so it is set right after.
        ObClusterCompactionEntity clusterCompactionEntity = CompactionModelMapper.toEntity(clusterCompaction);
        clusterCompactionEntity.setClusterId(clusterId);
        Long clusterVersion = clusterCompactionEntity.getVersion();

        List<ObZoneCompactionEntity> zoneCompactionEntities = clusterOperator.listZones().stream()
                .map(zone -> {
                    ObZoneCompactionEntity zoneEntity = CompactionModelMapper.toEntity(zone, clusterId);
                    // Aligns each zone to the cluster's version. For example, cluster version 8
                    // and zone version 7 give a zone entity with version 8, no start, end or
                    // duration, and no timeout. That zone then reads as not yet compacted for
                    // version 8.
                    if (!Objects.equals(clusterVersion, zoneEntity.getVersion())) {
                        // zone data belongs to another version,
                        // set cluster version and clear time fields
                        zoneEntity.setVersion(clusterVersion);
                        zoneEntity.setStartTime(null);
                        zoneEntity.setEndTime(null);
                        zoneEntity.setDurationSeconds(null);
                        zoneEntity.setCompactionTimeout(false);
                    }
                    return zoneEntity;
                })
                .collect(Collectors.toList());

        // The cluster start is the earliest non-null zone start. Zones reset above add nothing,
        // and if every zone was reset, the start stays null.
        OffsetDateTime startTime = zoneCompactionEntities.stream()
                .map(ObZoneCompactionEntity::getStartTime)
                .filter(Objects::nonNull)
                .min(Comparator.comparing(t -> t))
                .orElse(null);

        OffsetDateTime endTime = null;
        ObCompactionStatus clusterCompactionStatus = ObCompactionStatus.fromValue(clusterCompaction.getMergeStatus());
        // The end time is derived only when the live merge status is IDLE, as the latest non-null
        // zone end. For example, zone ends of 10:02 and 10:05 give 10:05. For any other status it
        // stays null, even if some zones have finished.
        if (ObCompactionStatus.IDLE.equals(clusterCompactionStatus)) {
            endTime = zoneCompactionEntities.stream()
                    .map(ObZoneCompactionEntity::getEndTime)
                    .filter(Objects::nonNull)
                    .max(Comparator.comparing(t -> t))
                    .orElse(null);
            if (Objects.isNull(endTime)) {
                log.warn("unable to calculate entTime for IDLE status cluster compaction");
            }
        }
        clusterCompactionEntity.setZones(zoneCompactionEntities);
        clusterCompactionEntity.setStartTime(startTime);
        clusterCompactionEntity.setEndTime(endTime);
        return clusterCompactionEntity;
    }

    @Override
    public List<PartitionVersionStats> partitionVersionStats(Long clusterId) {
        Validate.notNull(clusterId, "clusterId is null");
        ObClusterOverview overview = clusterDaoManager.nullSafeGetClusterOverview(clusterId);
        if (ObSdkUtils.versionAfter(overview.getObVersion(), "4.0.0.0")) {
            return Lists.newArrayList();
        }
        StatsOperator statsOperator = systemUserObOperatorFactory.createStatsOperator(clusterId);
        final List<PartitionVersionStats> partitionVersionStatsList = statsOperator.allClusterPartitionVersionStats();
        log.info("partitionVersionStatsList={}", partitionVersionStatsList);
        // Keeps only partitions whose data version is greater than zero. Entries with zero or
        // negative versions are dropped after the full list is logged.
        return partitionVersionStatsList.stream()
                .filter(partitionVersionStats -> partitionVersionStats.getDataVersion() > 0L)
                .collect(Collectors.toList());
    }

    @Override
    public List<ObServerCompactionEntity> serverCompactionsByVersion(Long clusterId, Long version,
            OffsetDateTime startTime) {
        Validate.notNull(clusterId, "clusterId is null");
        Validate.notNull(version, "version is null");
        // Requires at least version 2, so the previousVersion computed below is at least 1.
        Validate.isTrue(version > 1L, "version must greater than 1");

        StatsOperator statsOperator = systemUserObOperatorFactory.createStatsOperator(clusterId);
        // Only server compactions with both a start and a finish time are kept, so in-progress
        // ones never match either the requested or the previous version.
        List<ObServerCompactionEntity> completeCompactions = statsOperator.allServerCompactions().stream()
                .filter(obServerCompaction -> Objects.nonNull(obServerCompaction.getStartTime())
                        && Objects.nonNull(obServerCompaction.getFinishTime()))
                .map(t -> CompactionModelMapper.toEntity(t, clusterId))
                .collect(Collectors.toList());

        // find version equals
        List<ObServerCompactionEntity> versionMatchedCompactions = completeCompactions.stream()
                .filter(e -> version.equals(e.getVersion()))
                .collect(Collectors.toList());
        // An exact version match takes priority and is returned unchanged.
        if (CollectionUtils.isNotEmpty(versionMatchedCompactions)) {
            log.info("find version matched compactions, clusterId={}, version={}", clusterId, version);
            return versionMatchedCompactions;
        }

        // compatible, match with previous version
        Long previousVersion = version - 1;
        // Fallback when no finished server compaction carries the requested version: look for
        // version - 1. For example, a request for 9 searches for 8.
        log.info("try match with previous version, clusterId={}, previousVersion={}", clusterId, previousVersion);
        List<ObServerCompactionEntity> previousVersionMatchedCompactions = completeCompactions.stream()
                .filter(e -> previousVersion.equals(e.getVersion()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(previousVersionMatchedCompactions)) {
            log.warn("previous version not found, clusterId={}, version={}", clusterId, version);
            return Collections.emptyList();
        }
        // Earliest start among the previous-version rows, compared against the caller's start time
        // for the requested version.
        OffsetDateTime allServerStartTime = previousVersionMatchedCompactions.stream()
                .map(ObServerCompactionEntity::getStartTime)
                .min(Comparator.comparing(t -> t))
                .orElse(OffsetDateTime.MIN);
        // startTime must be non-null, or Duration.between throws. Because the gap is taken as an
        // absolute value, direction does not matter. For example, 10:00:00 against 10:01:30 is 90
        // seconds and passes the 120-second limit, while 10:03:00 is 180 seconds and gives an
        // empty list.
        long durationSeconds = Duration.between(startTime, allServerStartTime).getSeconds();
        // startTime of this version and previous version should be close
        if (Math.abs(durationSeconds) > SERVER_COMPACTION_COMPATIBLE_MATCH_START_TIME_MAX_GAP_SECONDS) {
            log.warn("previous version startTime gap over limit, clusterId={}, version={}", clusterId, version);
            return Collections.emptyList();
        }

        log.info("match with previous version, clusterId={}, previousVersion={}", clusterId, previousVersion);
        // The matched previous-version rows are relabelled in place with the requested version.
        // The collect call makes peek run for every row.
        return previousVersionMatchedCompactions.stream()
                .peek(t -> t.setVersion(version))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<String> tenantNameByObTenantId(Long clusterId, Long obTenantId) {
        // An EmptyResultDataAccessException from the tenant lookup gives an empty Optional. Any
        // other exception propagates to the caller.
        try {
            TenantOperator tenantOperator = systemUserObOperatorFactory.createTenantOperator(clusterId);
            return Optional.of(tenantOperator.getTenant(obTenantId).getTenantName());
        } catch (EmptyResultDataAccessException ex) {
            // tenant not found, may be deleted
            log.warn("tenant may be deleted, obTenantId={}", obTenantId);
        }
        return Optional.empty();
    }

    @Override
    public Long obTenantIdOfFrozenEvent(Long clusterId, Long version, OffsetDateTime frozenTime) {
        Validate.notNull(clusterId, "clusterId is null");
        Validate.notNull(version, "version is null");
        Validate.notNull(frozenTime, "frozenTime is null");
        ClusterOperator clusterOperator = systemUserObOperatorFactory.createClusterOperator(clusterId);
        // The search window runs from five minutes before the frozen time to one second after it.
        // For example, a freeze at 10:00:00 scans 09:55:00 to 10:00:01.
        Timestamp eventFrom = TIME_CONVERTER.toTimestamp(frozenTime.minusMinutes(5));
        Timestamp eventTo = TIME_CONVERTER.toTimestamp(frozenTime.plusSeconds(1));
        // The LIKE pattern narrows the events on the cluster side. Exact module, event name and
        // version checks follow in Java.
        List<RootServiceEvent> events = clusterOperator.listRootServiceEventsLike("%major_freeze%", eventFrom, eventTo);
        // fuzzy filter and match one by one
        RootServiceEvent event = events.stream().filter(e -> "major_freeze".equalsIgnoreCase(e.getModule())
                        && "start_major_freeze".equalsIgnoreCase(e.getEvent())
                        && version.toString().equals(e.getValue1()))
                .findFirst().orElse(null);
        // The second form is tried only when the first finds nothing, and it carries the version
        // in value2 instead of value1. In both forms, the first match in list order wins.
        if (event == null) {
            event = events.stream().filter(e -> "root_service".equalsIgnoreCase(e.getModule())
                            && "root_major_freeze".equalsIgnoreCase(e.getEvent())
                            && version.toString().equals(e.getValue2()))
                    .findFirst().orElse(null);
        }
        log.debug("events count={}, matched event={}", events.size(), event);
        if (event == null) {
            log.warn("no related frozen event found, clusterId={}, version={}", clusterId, version);
            return null;
        }
        // value3 is read as the tenant id for both event forms. No match, an empty value3 or a
        // non-numeric value3 all return null, so null means unknown rather than an error.
        String value3 = event.getValue3();
        if (StringUtils.isEmpty(value3)) {
            log.warn("no tenant_id in frozen event, value3 is empty, clusterId={}, version={}", clusterId, version);
            return null;
        }
        try {
            return Long.parseLong(value3);
        } catch (NumberFormatException ex) {
            log.warn("invalid tenant_id in frozen event, value3 is not a number, clusterId={}, version={}", clusterId,
                    version);
            return null;
        }
    }

    @Override
    public ObConfigMoment majorFreezeDutyTime(Long clusterId) {
        Validate.notNull(clusterId, "clusterId is null");
        ParameterOperator parameterOperator = systemUserObOperatorFactory.createParameterOperator(clusterId);
        // Only the first parameter row returned is used. A null or empty result makes Validate
        // throw instead of falling back to a default.
        List<ObParameter> obParameters = parameterOperator.getClusterParameter("major_freeze_duty_time");
        Validate.notEmpty(obParameters, "no major_freeze_duty_time parameter found in cluster");
        String value = obParameters.get(0).getValue();
        return ObConfigMoment.parse(value);
    }

    /**
     * Overload used by the clear-flag action. triggerCompactionForObCluster calls the overview
     * overload directly, so it loads the overview only once.
     */
    private void validateVersion(Long clusterId) {
        ObClusterOverview overview = clusterDaoManager.nullSafeGetClusterOverview(clusterId);
        validateVersion(overview);
    }

    private void validateVersion(ObClusterOverview overview) {
        ClusterValidateUtils.validateClusterVersionBefore(overview, "4.0.0.0");
    }
}
