/*
 * Turns successful backup sets from the metadb into merged recoverable time sections, found either
 * by data destination or by tenant. buildBackupInfo takes the newest set's tenant, asks that
 * tenant's cluster for its running log archive round, and extends a set's end to the archive
 * checkpoint when the round covers it. The sections are then sorted, merged where they touch or
 * overlap, and clipped to the query scope. An error reading the archive only drops the extension,
 * not the data sections.
 */
package com.veldevel.ocp.backup;

import com.veldevel.backup.core.data.model.TenantBackupFormatInfo;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.backup.enums.ObRecoverableSectionItemType;
import com.veldevel.ocp.backup.model.LatestSevenDaysAggregation;
import com.veldevel.ocp.backup.model.ObRecoverableInfoAggregation;
import com.veldevel.ocp.backup.model.ObRecoverableSectionItem;
import com.veldevel.ocp.backup.model.QueryTimeScope;
import com.veldevel.ocp.backup.model.RealRecoverableTimeInterval;
import com.veldevel.ocp.backup.model.RemoteBackupStorageConnectInfo;
import com.veldevel.ocp.backup.model.dto.response.ObTenantBackupInfo;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.backup.BackupSetEntity;
import com.veldevel.ocp.core.metadb.repo.backup.BackupSetRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Works out what backups a destination holds and the time ranges a tenant can be restored to: the
 * data backups come from the backup catalogue in the metadb, the log archive progress from the
 * tenant's cluster. A data backup restores to any point from its end up to the log archive
 * checkpoint when the archive was running at its end, else to its end only.
 */
@Slf4j
@Service
public class BackupInfoService {

    @Autowired
    private BackupSetRepository backupSetRepository;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    /**
     * Shortcut for when data and logs share one connection.
     */
    public ObTenantBackupInfo parseObTenantBackupInfoAfterV4(Path dataBackupPath, Path logBackupPath,
            QueryTimeScope scope, RemoteBackupStorageConnectInfo connectInfo) {
        return parseObTenantBackupInfoAfterV4(dataBackupPath, logBackupPath, scope, connectInfo, connectInfo);
    }

    public ObTenantBackupInfo parseObTenantBackupInfoAfterV4(Path dataBackupPath, Path logBackupPath,
            QueryTimeScope scope, RemoteBackupStorageConnectInfo dataConnectInfo,
            RemoteBackupStorageConnectInfo logConnectInfo) {
        // Sets are looked up by normalized data path and come ordered by end time, so the last one
        // is the newest.
        List<BackupSetEntity> sets = backupSetRepository.findByDataPathAndStatusOrderByEndTimeAsc(
                normalizePath(dataBackupPath.toString()), BackupSetEntity.Status.SUCCESSFUL);
        // The log path is normalized the same way so it can be compared with the archive round's
        // path.
        return buildBackupInfo(sets, normalizePath(logBackupPath.toString()), scope);
    }

    /** The tenant's own backups wherever they were written. */
    public ObTenantBackupInfo parseTenantBackupInfo(Long tenantId, QueryTimeScope scope) {
        // No log path is given, so any running archive round of the tenant counts.
        List<BackupSetEntity> sets = backupSetRepository.findByTenantIdAndStatusOrderByEndTimeAsc(tenantId,
                BackupSetEntity.Status.SUCCESSFUL);
        return buildBackupInfo(sets, null, scope);
    }

    public TenantBackupFormatInfo getTenantInfoFromCustomDataPath(Path dataBackupPath,
            RemoteBackupStorageConnectInfo connectInfo) {
        // Takes the newest successful set; fails with BACKUP_PARSER_INFO_ERROR when the
        // destination has none.
        BackupSetEntity set = latestSet(dataBackupPath)
                .orElseThrow(() -> ErrorCodes.BACKUP_PARSER_INFO_ERROR.exception("no backup in " + dataBackupPath));
        return TenantBackupFormatInfo.builder().obTenantId(set.getObTenantId()).tenantName(set.getTenantName())
                .obClusterId(set.getObClusterId()).clusterName(set.getClusterName()).build();
    }

    /**
     * Where the tenant's encryption keys were backed up beside its data. The backups this platform
     * takes carry no separate key backup, so a destination holding only those has none: empty.
     */
    public Optional<String> getTdeBackupKeyPath(Path dataBackupPath, RemoteBackupStorageConnectInfo connectInfo) {
        return Optional.empty();
    }

    /** A destination as the catalogue keys it: no scheme, parameters or outer '/', single '/' inside. */
    public static String normalizePath(String url) {
        if (url == null) {
            return null;
        }
        String path = StringUtils.substringBefore(url, "?");
        path = path.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*:", "");
        return StringUtils.strip(path.replaceAll("/+", "/"), "/");
    }

    private Optional<BackupSetEntity> latestSet(Path dataBackupPath) {
        List<BackupSetEntity> sets = backupSetRepository.findByDataPathAndStatusOrderByEndTimeAsc(
                normalizePath(dataBackupPath.toString()), BackupSetEntity.Status.SUCCESSFUL);
        return sets.isEmpty() ? Optional.empty() : Optional.of(sets.get(sets.size() - 1));
    }

    private ObTenantBackupInfo buildBackupInfo(List<BackupSetEntity> sets, String logPath, QueryTimeScope scope) {
        List<ObRecoverableSectionItem> items = new ArrayList<>();
        // With no sets there is no tenant and no archive lookup, so the result has no sections and
        // a null tenantId.
        Long tenantId = sets.isEmpty() ? null : sets.get(sets.size() - 1).getTenantId();
        OffsetDateTime[] archive = tenantId == null ? null : logArchiveRange(tenantId, logPath);
        // Sets with no end time or ending after the scope end are skipped; the scope start is
        // applied only after merging, so a section that began earlier but reaches into the scope
        // stays whole.
        sets.stream().filter(s -> s.getEndTime() != null && !s.getEndTime().isAfter(scope.getEndTime()))
                .forEach(set -> {
                    OffsetDateTime start = set.getEndTime();
                    // Covered when the set's end lies within [archive start, checkpoint]: with an
                    // archive from 10:00 to 14:00, a set ending 12:00 gives 12:00 to 14:00, while
                    // one ending 09:00 gives just the point 09:00.
                    boolean covered = archive != null && !archive[0].isAfter(start) && !archive[1].isBefore(start);
                    items.add(section(start, covered ? archive[1] : start));
                });
        // overlapping ranges make one section
        items.sort(Comparator.comparing(i -> i.getRealRecoverableTimeInterval().getStartTime()));
        List<ObRecoverableSectionItem> merged = new ArrayList<>();
        for (ObRecoverableSectionItem item : items) {
            RealRecoverableTimeInterval cur = item.getRealRecoverableTimeInterval();
            RealRecoverableTimeInterval last = merged.isEmpty() ? null
                    : merged.get(merged.size() - 1).getRealRecoverableTimeInterval();
            // Touching or overlapping the previous section extends that section's interval in
            // place instead of adding one: 12:00 to 14:00 then 13:00 to 14:00 stay one section,
            // 12:00 to 14:00.
            if (last != null && !cur.getStartTime().isAfter(last.getEndTime())) {
                if (cur.getEndTime().isAfter(last.getEndTime())) {
                    last.setEndTime(cur.getEndTime());
                }
            } else {
                merged.add(item);
            }
        }
        // Drops sections that end before the scope starts; a section overlapping the scope start
        // keeps its earlier start.
        merged.removeIf(i -> i.getRealRecoverableTimeInterval().getEndTime().isBefore(scope.getStartTime()));
        return ObTenantBackupInfo.builder().tenantId(tenantId)
                .obRecoverableInfoAggregation(new ObRecoverableInfoAggregation(new LatestSevenDaysAggregation(merged)))
                .build();
    }

    private static ObRecoverableSectionItem section(OffsetDateTime start, OffsetDateTime end) {
        return new ObRecoverableSectionItem(ObRecoverableSectionItemType.RECOVERABLE,
                new RealRecoverableTimeInterval(start, end));
    }

    /** [start, checkpoint] of the tenant's running log archive (into logPath when given), else null. */
    private OffsetDateTime[] logArchiveRange(Long tenantId, String logPath) {
        // Any runtime error reading the tenant or its cluster is logged and treated as no running
        // archive.
        try {
            ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
            Optional<ObLogBackupTask> task = systemObOperatorFactory.createTenantOperator(tenant.getClusterId())
                    .getDoingLogBackupTask(tenant.getObTenantId());
            // No round, no checkpoint yet, or a round writing to another path when a path is
            // given, means no extension.
            if (task.isEmpty() || task.get().getCheckpointScn() == null
                    || (logPath != null && !logPath.equals(normalizePath(task.get().getPath())))) {
                return null;
            }
            // The start comes from the start SCN when present, else from the round's start time;
            // with neither, the range is unknown and null is returned.
            OffsetDateTime start = task.get().getStartScn() != null ? scnToTime(task.get().getStartScn())
                    : task.get().getStartTime();
            return start == null ? null : new OffsetDateTime[] {start, scnToTime(task.get().getCheckpointScn())};
        } catch (RuntimeException e) {
            log.warn("failed to read log archive progress of tenant {}: {}", tenantId, e.getMessage());
            return null;
        }
    }

    /** An SCN is a time in nanoseconds since the epoch. */
    private static OffsetDateTime scnToTime(long scn) {
        // Instant.ofEpochSecond(0, n) carries the nanoseconds over into seconds: scn 1_500_000_000
        // is one and a half seconds after the epoch, in UTC.
        return OffsetDateTime.ofInstant(Instant.ofEpochSecond(0, scn), ZoneOffset.UTC);
    }
}
