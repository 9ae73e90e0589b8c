/*
 * Serves cluster compaction progress and compaction settings for the cluster operations layer. For
 * the latest compaction it reads the newest recorded compaction from the meta database and the
 * current one from the observer, then picks one of three builders: recorded only, recorded plus
 * observer, or observer only. Progress is estimated from the last three completed compactions and
 * from partition version stats, which are cached per cluster. Settings are read from cluster
 * parameters, and the duty time is converted through the system tenant time zone. A patch sends
 * only changed parameters, then re-reads and checks the result. The cache is built in init, so it
 * must run before any lookup.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.veldevel.ocp.common.time.OffsetTimeConverter;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.ConflictException;
import com.veldevel.ocp.core.exception.TimeoutException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneCompactionEntity;
import com.veldevel.ocp.obops.cluster.CompactionOperateService;
import com.veldevel.ocp.obops.cluster.CompactionService;
import com.veldevel.ocp.obops.cluster.model.ClusterCompaction;
import com.veldevel.ocp.obops.cluster.model.ClusterCompactionSettings;
import com.veldevel.ocp.obops.cluster.model.ClusterCompactionUpdateSettings;
import com.veldevel.ocp.obops.cluster.model.CompactionReason;
import com.veldevel.ocp.obops.cluster.model.PerformanceTop;
import com.veldevel.ocp.obops.cluster.model.ZoneCompaction;
import com.veldevel.ocp.obops.internal.cluster.helper.CompactionModelMapper;
import com.veldevel.ocp.obops.internal.cluster.helper.CompactionSettingsMapper;
import com.veldevel.ocp.obops.parameter.ClusterParameterService;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameter;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterValue;
import com.veldevel.ocp.obops.parameter.param.SetClusterParameterParam;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObCompactionStatus;
import com.veldevel.ocp.obsdk.operator.stats.model.PartitionVersionStats;
import com.veldevel.ocp.obsdk.util.model.ObConfigMoment;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class CompactionServiceImpl implements CompactionService {

    /**
     * Number of recent completed compactions whose durations are averaged to estimate progress of
     * a running one.
     */
    private static final int COUNT_FOR_ESTIMATE_COMPLETE = 3;

    @Autowired
    private CompactionDaoManagerImpl compactionDaoManager;

    @Autowired
    private ClusterParameterService parameterService;

    @Autowired
    private CompactionOperateService compactionOperateService;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Autowired
    private ClusterMetricService clusterMetricService;

    @Autowired
    private I18nService i18nService;

    /**
     * Keyed by cluster id and created in init; an entry expires one minute after it is loaded, so
     * repeated detail queries within that window reuse the same partition stats.
     */
    private LoadingCache<Long, List<PartitionVersionStats>> clusterPartitionStatsCache;

    @PostConstruct
    public void init() {
        // On a miss the loader asks the observer for partition version stats; at most 100 clusters
        // are held, with older entries evicted by size.
        clusterPartitionStatsCache = Caffeine.newBuilder()
                .initialCapacity(10)
                .maximumSize(100)
                .expireAfterWrite(Duration.ofMinutes(1))
                .build(clusterId -> compactionOperateService.partitionVersionStats(clusterId));
    }

    @Override
    public ClusterCompaction getCompactionDetailsByVersion(Long clusterId, Long version) {
        // Unlike the latest-details path, this maps the stored entity as is, without recomputing
        // zone statuses or translating the freeze reason.
        ObClusterCompactionEntity clusterCompactionEntity =
                compactionDaoManager.nullSafeGetCompactionWithZones(clusterId, version);

        return CompactionModelMapper.toDto(clusterCompactionEntity);
    }

    /**
     * Fallback used when the observer cannot be queried; zone statuses are derived only from
     * recorded times, because no live status is available.
     */
    private ClusterCompaction getLatestCompactionFromRecorded(
            ObClusterCompactionEntity recordedClusterCompactionEntity) {
        if (recordedClusterCompactionEntity == null) {
            log.info("no compaction exist");
            return null;
        }
        Long recordedVersion = recordedClusterCompactionEntity.getVersion();
        ObClusterCompactionEntity recordedCompactionWithZones =
                compactionDaoManager.nullSafeGetCompactionWithZones(recordedClusterCompactionEntity.getClusterId(),
                        recordedVersion);

        // Statuses are written into the loaded entities in place before mapping. Example: a zone
        // with start and end times recorded for the same version becomes idle, and a zone with a
        // start but no end becomes merging.
        recordedCompactionWithZones.getZones().stream()
                .forEach(obZoneCompactionEntity -> {
                    /* Calc the final status of a zone: if the zone has an end time and its version matches the
                      recorded compaction version, the status is set to idle. Else if start time is
                      null, the status is set to idle. Otherwise, the status is set to merging. */
                    if (obZoneCompactionEntity.getEndTime() != null &&
                            obZoneCompactionEntity.getVersion().equals(recordedClusterCompactionEntity.getVersion())) {
                        obZoneCompactionEntity.setStatus(ObCompactionStatus.IDLE);
                    } else if (obZoneCompactionEntity.getStartTime() == null) {
                        obZoneCompactionEntity.setStatus(ObCompactionStatus.IDLE);
                    } else {
                        obZoneCompactionEntity.setStatus(ObCompactionStatus.MERGING);
                    }
                });

        ClusterCompaction clusterCompaction = CompactionModelMapper.toDto(recordedCompactionWithZones);
        String freezeReason = clusterCompaction.getFreezeReason();
        // The stored reason is a message key and is translated here; an empty reason is passed
        // through without the analyzing default used elsewhere.
        clusterCompaction.setFreezeReason(i18nService.i18n(freezeReason));
        return clusterCompaction;
    }

    /**
     * Chosen when the observer's version equals the recorded one and stats were already collected,
     * so recorded zone details such as performance top are kept and only status, broadcast and
     * frozen versions come from the observer.
     */
    private ClusterCompaction getLatestCompactionFromObAndRecordedStats(
            ObClusterCompactionEntity currentCompactionEntity) {
        // complete global info from observer, add zone info got from observer, return it straightly
        ObClusterCompactionEntity recordedCompactionDetails = compactionDaoManager
                .nullSafeGetCompactionWithZones(currentCompactionEntity.getClusterId(),
                        currentCompactionEntity.getVersion());

        recordedCompactionDetails.setGlobalBroadcastVersion(currentCompactionEntity.getGlobalBroadcastVersion());
        recordedCompactionDetails.setFrozenVersion(currentCompactionEntity.getFrozenVersion());
        // names of recorded zones, used to find zones reported by ob but not yet recorded
        List<String> recordedZoneList = recordedCompactionDetails.getZones().stream()
                .map(ObZoneCompactionEntity::getZoneName)
                .collect(Collectors.toList());
        // update zone status
        List<ObZoneCompactionEntity> zoneCompactionEntities = new ArrayList<>();
        // Zone names are matched ignoring case; a recorded zone with no counterpart from the
        // observer is left out of the result.
        for (ObZoneCompactionEntity recordedZone : recordedCompactionDetails.getZones()) {
            for (ObZoneCompactionEntity currentZone : currentCompactionEntity.getZones()) {
                if (recordedZone.getZoneName().equalsIgnoreCase(currentZone.getZoneName())) {
                    // The recorded entity itself is updated and reused rather than copied.
                    ObZoneCompactionEntity zoneCompactionEntity = recordedZone;
                    zoneCompactionEntity.setStatus(currentZone.getStatus());
                    zoneCompactionEntities.add(zoneCompactionEntity);
                }
            }
        }
        recordedCompactionDetails.setZones(zoneCompactionEntities);

        ClusterCompaction clusterCompaction = CompactionModelMapper.toDto(recordedCompactionDetails);

        /*
         * zones reported by ob but not yet recorded in the meta database get their
         * performanceTop calculated here and are appended to the result.
         */
        List<ZoneCompaction> addZoneCompactions = currentCompactionEntity.getZones().stream()
                .filter(obZoneCompactionEntity ->
                        !recordedZoneList.contains(obZoneCompactionEntity.getZoneName()))
                .map(CompactionModelMapper::toDto)
                .collect(Collectors.toList());

        // Only zones new to the result get performance top computed; recorded zones keep their
        // stored values.
        attachPerformanceTopForZones(currentCompactionEntity.getClusterId(), addZoneCompactions);
        clusterCompaction.getZones().addAll(addZoneCompactions);
        log.debug("stats collected compaction, use recorded straightly, compaction={}",
                recordedCompactionDetails);

        return clusterCompaction;
    }

    /**
     * Chosen when no record matches the current version or its stats are not yet collected; every
     * figure comes from the observer, the stats cache and the estimation below.
     */
    private ClusterCompaction getLatestCompactionFromOb(ObClusterCompactionEntity currentCompactionEntity) {

        ClusterCompaction clusterCompaction = CompactionModelMapper.toDto(currentCompactionEntity);
        attachPartitionStats(currentCompactionEntity.getClusterId(), clusterCompaction);
        // An idle compaction is reported as fully done with no estimated end; otherwise percent
        // and end time are estimated from past durations.
        if (ObCompactionStatus.IDLE.equals(currentCompactionEntity.getStatus())) {
            clusterCompaction.setCompletePercent(100);
            clusterCompaction.setEstimatedEndTime(null);
        } else {
            estimateComplete(currentCompactionEntity.getClusterId(), clusterCompaction);
        }
        attachPerformanceTopForZones(currentCompactionEntity.getClusterId(), clusterCompaction);
        return clusterCompaction;
    }

    @Override
    public ClusterCompaction getLatestCompactionDetails(Long clusterId) {

        // get latest recorded compaction from DB
        ObClusterCompactionEntity recordedClusterCompactionEntity =
                compactionDaoManager.getLatestClusterCompaction(clusterId);
        // Null when nothing is recorded, so the version comparisons below are false and the
        // observer-only path is taken.
        Long recordedVersion = recordedClusterCompactionEntity == null ?
                null : recordedClusterCompactionEntity.getVersion();

        ObClusterCompactionEntity currentCompactionEntity;
        try {
            // get current compaction from ob
            currentCompactionEntity = compactionOperateService.currentCompactionWithZones(clusterId);
        } catch (RuntimeException ex) {
            log.warn("unable to query current compaction, message={}", ex.getMessage());
            // With neither a live answer nor a record there is nothing to return, so the failure
            // is surfaced as a query timeout carrying the cause.
            if (Objects.isNull(recordedClusterCompactionEntity)) {
                throw new TimeoutException(ex, ErrorCodes.OB_CLUSTER_COMPACTION_QUERY_TIMEOUT);
            }
            // just return latest compaction we can tell
            return getLatestCompactionFromRecorded(recordedClusterCompactionEntity);
        }

        Validate.notNull(currentCompactionEntity.getVersion(), "current version is null");

        // Version 1 is returned as an empty compaction with no fields filled.
        if (1L == currentCompactionEntity.getVersion()) {
            log.debug("skip version 1 compaction, clusterId={}", clusterId);
            return new ClusterCompaction();
        }

        // The recorded freeze reason is copied only when both sides describe the same version.
        if (currentCompactionEntity.getVersion().equals(recordedVersion)) {
            currentCompactionEntity.setFreezeReason(recordedClusterCompactionEntity.getFreezeReason());
        }

        ClusterCompaction clusterCompaction;
        // The equality check guarantees the record is non-null before isStatsCollected is called.
        if (currentCompactionEntity.getVersion().equals(recordedVersion)
                && recordedClusterCompactionEntity.isStatsCollected()) {
            clusterCompaction = getLatestCompactionFromObAndRecordedStats(currentCompactionEntity);
        } else {
            clusterCompaction = getLatestCompactionFromOb(currentCompactionEntity);
        }

        String freezeReason = clusterCompaction.getFreezeReason();
        // An empty reason is shown as the analyzing key, which is then translated like any other
        // key.
        if (StringUtils.isEmpty(freezeReason)) {
            freezeReason = CompactionReason.REASON_ANALYZING.getKey();
        }
        String i18nedReason = i18nService.i18n(freezeReason);
        clusterCompaction.setFreezeReason(i18nedReason);

        return clusterCompaction;
    }

    /**
     * Sums partition counts across all data-version buckets, and counts as compacted only the
     * bucket equal to the broadcast version. Example: buckets v5 with 30 and v6 with 70, broadcast
     * 6, give 100 partitions with 70 compacted.
     */
    private void attachPartitionStats(Long clusterId, ClusterCompaction clusterCompaction) {
        List<PartitionVersionStats> partitionVersionStats = clusterPartitionStatsCache.get(clusterId);
        // With no stats the partition counts are left unset on the result.
        if (Objects.isNull(partitionVersionStats)) {
            log.debug("partitionVersionStats is null");
            return;
        }
        long broadcastVersion = clusterCompaction.getBroadcastVersion();

        long partitionCount = 0;
        long compactedPartitionCount = 0;

        for (PartitionVersionStats partitionVersionStat : partitionVersionStats) {
            long versionPartitionCount = partitionVersionStat.getPartitionCount();
            partitionCount += versionPartitionCount;
            if (broadcastVersion == partitionVersionStat.getDataVersion()) {
                compactedPartitionCount += versionPartitionCount;
            }
        }
        clusterCompaction.setPartitionCount(partitionCount);
        clusterCompaction.setCompactedPartitionCount(compactedPartitionCount);
    }

    private void estimateComplete(Long clusterId, ClusterCompaction clusterCompaction) {
        // Only entries with both start and end time count toward the average; averagingLong yields
        // 0 for an empty stream, so with no usable history the average is 0.
        List<ObClusterCompactionEntity> latestCompletedCompactions =
                compactionDaoManager.listLatestCompletedCompactions(clusterId, COUNT_FOR_ESTIMATE_COMPLETE);

        /* TODO:
         *  there is no "end_time" with respect to the process of max version(current one).
         *  Thus, it is not able to calculate an average duration.
         *  Let's just use the past compaction startTime and endTime (last 3 compactions) to conform the timespan,
         *  which is not a precise estimation.
         * */
        long averageDurationMillis = latestCompletedCompactions.stream()
                .filter(t -> Objects.nonNull(t.getStartTime()))
                .filter(t -> Objects.nonNull(t.getEndTime()))
                .map(t -> Duration.between(t.getStartTime(), t.getEndTime()))
                .map(Duration::toMillis)
                .collect(Collectors.averagingLong(t -> t)).longValue();

        OffsetDateTime startTime = clusterCompaction.getStartTime();
        if (Objects.isNull(startTime)) {
            log.debug("compaction has not started, set complete percent as 0.");
            clusterCompaction.setCompletePercent(0);
            // Not started yet: percent is 0 and the end is now plus one average duration,
            // truncated to whole seconds.
            clusterCompaction.setEstimatedEndTime(OffsetDateTime.now().plusSeconds(averageDurationMillis / 1000));
        } else {
            // calc complete percent
            long currentProcessMillis = Duration.between(startTime, OffsetDateTime.now()).toMillis();
            // Example: average 600000 ms and 150000 ms elapsed give 25 percent; the estimated
            // duration is then 150000 * 100 / 25 = 600000 ms, so the end is start plus 600 s.
            int completePercent = calcCompletePercent(currentProcessMillis, averageDurationMillis);

            // calc estimated end time
            long estimatedDurationMillis = (completePercent == 0)
                    ? averageDurationMillis
                    : currentProcessMillis * 100 / completePercent;
            OffsetDateTime estimatedEndTime = startTime.plusSeconds(estimatedDurationMillis / 1000);

            log.debug("currentProcessMillis={}, completePercent={}, estimatedDurationMillis={}, estimatedEndTime={}",
                    currentProcessMillis, completePercent, estimatedDurationMillis, estimatedEndTime);

            // set complete percent and estimated end time
            clusterCompaction.setCompletePercent(completePercent);
            clusterCompaction.setEstimatedEndTime(estimatedEndTime);
        }
    }

    /**
     * Computes performance top only for zones that have started and lack a value, so zones whose
     * value was already recorded or set are not queried again.
     */
    private void attachPerformanceTopForZones(Long clusterId, List<ZoneCompaction> zoneCompactions) {

        Validate.notNull(zoneCompactions, "zoneCompactions is null");

        for (ZoneCompaction zoneCompaction : zoneCompactions) {
            /*
             * if performanceTop is not set for a started zoneCompaction, it has not
             * been recorded yet, so calculate it here.
             */
            if (!Objects.isNull(zoneCompaction.getPerformanceTop()) || Objects.isNull(zoneCompaction.getStartTime())) {
                continue;
            }
            PerformanceTop performanceTop =
                    clusterMetricService.performanceTopOfZoneCompaction(clusterId, zoneCompaction);
            log.debug("zone={}, performanceTop={}", zoneCompaction.getZoneName(), performanceTop);
            zoneCompaction.setPerformanceTop(performanceTop);
        }
    }

    /**
     * Applies the list version to every zone of the compaction.
     */
    private void attachPerformanceTopForZones(Long clusterId, ClusterCompaction clusterCompaction) {
        List<ZoneCompaction> zoneCompactions = clusterCompaction.getZones();
        attachPerformanceTopForZones(clusterId, zoneCompactions);
    }

    /**
     * Returns 0 when no average exists and caps at 99, so a compaction that is still running never
     * shows 100; only the idle status sets 100. Example: 700000 ms elapsed against a 600000 ms
     * average gives 99.
     */
    private Integer calcCompletePercent(long currentProcessMillis, long averageDurationMillis) {
        if (0 == averageDurationMillis) {
            return 0;
        }
        long completePercent = (currentProcessMillis >= averageDurationMillis) ?
                99 : currentProcessMillis * 100 / averageDurationMillis;
        return (int) completePercent;
    }

    @Override
    public List<ClusterCompaction> listLatestCompletedCompactions(Long clusterId, Integer compactionCount) {
        List<ObClusterCompactionEntity> obClusterCompactionEntities =
                compactionDaoManager.listLatestCompletedCompactionsWithZones(clusterId, compactionCount);
        return obClusterCompactionEntities.stream()
                .map(CompactionModelMapper::toDto)
                .collect(Collectors.toList());
    }

    @Override
    public ClusterCompactionSettings getCompactionSettings(Long clusterId) {
        ClusterCompactionSettings settings = getClusterCompactionSettings(clusterId);
        ZoneId zoneId = systemObOperatorFactory.createClusterOperator(clusterId).getSystemTenantTimeZone();
        settings.setMajorFreezeDutyTime(
                ObConfigMoment.parse(settings.getMajorFreezeDutyTime()).toOffsetValue(zoneId)
        );
        return settings;
    }

    @Override
    public ClusterCompactionSettings patchCompactionSettings(Long clusterId,
            ClusterCompactionUpdateSettings settings) {
        Validate.notNull(settings, "settings is null");

        ZoneId zoneId = systemObOperatorFactory.createClusterOperator(clusterId).getSystemTenantTimeZone();
        if (settings.getMajorFreezeDutyOffsetTime() != null) {
            // The offset time from the caller is shifted to the tenant zone and written as hours
            // and minutes. Example: 2 hours 5 minutes becomes "02:05".
            OffsetTime majorFreezeDutyTime = new OffsetTimeConverter(zoneId)
                    .atZoneSameTime(settings.getMajorFreezeDutyOffsetTime());
            settings.setMajorFreezeDutyTime(
                    String.format("%02d:%02d", majorFreezeDutyTime.getHour(), majorFreezeDutyTime.getMinute()));
        }

        // Read before any change; used both to build the previous settings to return and to detect
        // which values actually change.
        List<ClusterParameter> allPreviousParameters = parameterService.listObClusterParameters(clusterId);
        ClusterCompactionSettings previousSetting = CompactionSettingsMapper.settingsFromParameters(
                allPreviousParameters
        );
        previousSetting.setMajorFreezeDutyTime(
                ObConfigMoment.parse(previousSetting.getMajorFreezeDutyTime()).toOffsetValue(zoneId)
        );
        List<CompactionSettingsMapper.ParameterNameValuePair> clusterParameters =
                CompactionSettingsMapper.settingsToNameValuePairs(settings);
        log.debug("clusterParameters={}", clusterParameters);
        // Returns the current values unchanged when the request has no mappable field.
        if (clusterParameters.isEmpty()) {
            log.warn("found no valid setting item in settings, skip update parameters, clusterId={}", clusterId);
            return previousSetting;
        }

        // Collectors.toMap throws IllegalStateException if two pairs share a name.
        Map<String, String> parameters = clusterParameters.stream()
                .collect(Collectors.toMap(CompactionSettingsMapper.ParameterNameValuePair::getName,
                        CompactionSettingsMapper.ParameterNameValuePair::getValue));

        List<SetClusterParameterParam> setClusterParameterParamList = parameters.entrySet().stream()
                .filter(entry -> {
                    String parameterName = entry.getKey();
                    String trySetValue = entry.getValue();
                    // Parameter names are compared ignoring case.
                    Optional<ClusterParameter> previousParameter =
                            allPreviousParameters.stream().filter(clusterParameter -> StringUtils.equalsIgnoreCase(
                                    clusterParameter.getName(), parameterName)).findFirst();
                    if (previousParameter.isPresent()) {
                        ClusterParameter clusterParameter = previousParameter.get();
                        ClusterParameterValue currentValue = clusterParameter.getCurrentValue();
                        // When members of the cluster hold differing values, the parameter is
                        // always sent so that all end up the same.
                        if (!currentValue.isSingleValueInCluster()) {
                            return true;
                        }
                        // Kept only when no current value equals the requested one, ignoring case.
                        return currentValue
                                .getValues()
                                .stream()
                                .noneMatch(value -> StringUtils.equalsIgnoreCase(trySetValue, value));
                    } else {
                        // A parameter not found among the current ones is always sent.
                        return true;
                    }
                })
                .map(entry -> {
                    SetClusterParameterParam param = new SetClusterParameterParam();
                    param.setName(entry.getKey());
                    param.setValue(entry.getValue());
                    return param;
                })
                .collect(Collectors.toList());
        log.info("compactionSettingCount={}, changedCount={}", parameters.size(), setClusterParameterParamList.size());
        if (setClusterParameterParamList.isEmpty()) {
            log.warn("found no changed setting item in settings, skip update parameters, clusterId={}", clusterId);
            return previousSetting;
        }
        // Settings are re-read after the batch update, so the returned object reflects what the
        // cluster actually holds.
        parameterService.batchUpdateParameters(clusterId, setClusterParameterParamList);

        ClusterCompactionSettings currentSetting = getClusterCompactionSettings(clusterId);
        log.info("compaction settings changed, clusterId={}, previousSetting={}, currentSetting={}",
                clusterId, previousSetting, currentSetting);

        try {
            // Compared while the re-read duty time is still in raw parameter form, matching the
            // hours and minutes string built above; any mismatch is reported as a conflict.
            settings.validateMatchForNonNullFields(currentSetting);
        } catch (IllegalArgumentException ex) {
            log.warn("validate compaction setting failed, message={}", ex.getMessage());
            throw new ConflictException(ErrorCodes.OB_CLUSTER_COMPACTION_SETTING_UPDATE_CONFLICT);
        }

        currentSetting.setMajorFreezeDutyTime(
                ObConfigMoment.parse(currentSetting.getMajorFreezeDutyTime()).toOffsetValue(zoneId)
        );
        return currentSetting;
    }

    /**
     * Raw settings from cluster parameters, without any time zone conversion of the duty time.
     */
    private ClusterCompactionSettings getClusterCompactionSettings(Long clusterId) {
        List<ClusterParameter> parameterList = parameterService.listObClusterParameters(clusterId);
        return CompactionSettingsMapper.settingsFromParameters(parameterList);
    }

}
