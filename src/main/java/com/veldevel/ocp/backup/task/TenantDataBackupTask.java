/*
 * Runs one tenant data backup as a subtask. It loads the backup set row named in the context,
 * optionally makes sure log archiving runs, starts the data backup through the tenant's backup
 * accessor, then polls the cluster's job list until the new job ends. The set row is the shared
 * state: its log path, status and end time are written back. The status is SUCCESSFUL only when
 * the job reports COMPLETED, and FAILED on any runtime exception, which is then rethrown. Rollback
 * and cancel do nothing.
 */
package com.veldevel.ocp.backup.task;

import com.veldevel.backup.core.enums.DataBackupMode;
import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.ocp.backup.BackupAccessorFactory;
import com.veldevel.ocp.backup.BackupInfoService;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.backup.BackupSetEntity;
import com.veldevel.ocp.core.metadb.repo.backup.BackupSetRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Takes a data backup of one tenant into the destination in the context, first making sure the
 * tenant's log backup runs when asked to, and records the backup in the catalogue once the job it
 * started has ended on the cluster: successful only when the job completed.
 */
@Slf4j
public class TenantDataBackupTask implements Subtask {

    /**
     * Context keys. Every value is read as a string: the set id is parsed as a Long, and the flag
     * by Boolean.parseBoolean, so a missing flag means false.
     */
    public static final String BACKUP_SET_ID = "backup_set_id";
    public static final String DATA_BACKUP_DEST = "data_backup_dest";
    public static final String LOG_BACKUP_DEST = "log_backup_dest";
    public static final String KEEP_LOG_RUNNING = "keep_log_running";

    /**
     * Two hours, used both as the subtask's default timeout and as the polling limit.
     */
    private static final int TIMEOUT_SECONDS = 7200;
    /**
     * Job statuses that stop polling; only COMPLETED counts as success.
     */
    private static final Set<String> ENDED = Set.of("COMPLETED", "FAILED", "CANCELED");

    @Override
    public String getName() {
        return "Backup tenant data";
    }

    @Override
    public int getDefaultTimeout() {
        return TIMEOUT_SECONDS;
    }

    @Override
    public Context run(Context ctx) {
        BackupSetRepository repository = BeanUtils.getBean(BackupSetRepository.class);
        // Fetched outside the try, so a missing set throws without any row being marked FAILED.
        BackupSetEntity set = repository.findById(Long.valueOf(ctx.get(BACKUP_SET_ID))).orElseThrow();
        try {
            ObTenantEntity tenant = BeanUtils.getBean(TenantDaoManager.class).nullSafeGetTenant(set.getTenantId());
            SystemObOperatorFactory operatorFactory = BeanUtils.getBean(SystemObOperatorFactory.class);
            BackupAccessor accessor = BeanUtils.getBean(BackupAccessorFactory.class)
                    .createBackupObAccessor(tenant.getId()).backup();
            Optional<String> logDest = accessor.getLogArchiveDest();
            // A log destination that is already configured is kept; the context destination is set
            // only when none exists.
            if (Boolean.parseBoolean(ctx.get(KEEP_LOG_RUNNING))) {
                if (logDest.isEmpty()) {
                    accessor.setLogArchiveDest(ctx.get(LOG_BACKUP_DEST));
                    logDest = Optional.of(ctx.get(LOG_BACKUP_DEST));
                }
                TenantOperator tenantOperator = operatorFactory.createTenantOperator(tenant.getClusterId());
                // Log backup is started only when the cluster shows no running log backup task for
                // the tenant, so a repeated run does not start a second one.
                if (tenantOperator.getDoingLogBackupTask(tenant.getObTenantId()).isEmpty()) {
                    log.info("start log backup of tenant {} before its data backup", tenant.getName());
                    accessor.startLogBackup();
                }
            }
            // Records the normalized log destination, or null when none is configured and the flag
            // was off.
            set.setLogPath(logDest.map(BackupInfoService::normalizePath).orElse(null));
            log.info("start {} of tenant {} into {}", set.getDataBackupMode(), tenant.getName(), set.getDataPath());
            ClusterOperator clusterOperator = operatorFactory.createClusterOperator(tenant.getClusterId());
            // The highest job id this tenant had before starting, or 0 when it had none; a job
            // with a greater id is taken as the one started below. For example, old jobs 3 and 7
            // give 7.
            long lastJobId = tenantJobs(clusterOperator, tenant).mapToLong(ObDataBackupTask::getJobId).max().orElse(0L);
            accessor.startDataBackup(ctx.get(DATA_BACKUP_DEST), set.getDataBackupMode() == DataBackupMode.INCREMENTAL_BACKUP);
            // Re-lists the tenant's jobs, passing 5 as the retry interval, and takes the first job
            // with an id above lastJobId; it stops once that job shows an ended status or the time
            // limit passes.
            ObDataBackupTask job = Retry.executeUntilWithTimeout(() -> tenantJobs(clusterOperator, tenant)
                            .filter(j -> j.getJobId() > lastJobId).findFirst(),
                    started -> started.isPresent() && ENDED.contains(started.get().getStatus()), 5,
                    Duration.ofSeconds(TIMEOUT_SECONDS)).get();
            // FAILED and CANCELED jobs raise an exception here, so the catch below marks the set
            // FAILED.
            if (!"COMPLETED".equals(job.getStatus())) {
                throw new IllegalStateException(String.format("data backup job %s of tenant %s ended %s",
                        job.getJobId(), tenant.getName(), job.getStatus()));
            }
            set.setStatus(BackupSetEntity.Status.SUCCESSFUL);
            set.setEndTime(OffsetDateTime.now());
            repository.save(set);
            return ctx;
        } catch (RuntimeException e) {
            set.setStatus(BackupSetEntity.Status.FAILED);
            set.setEndTime(OffsetDateTime.now());
            repository.save(set);
            throw e;
        }
    }

    /**
     * Narrows the cluster-wide job list to this tenant by matching job tenant ids against
     * getObTenantId, not the metadb id.
     */
    private static Stream<ObDataBackupTask> tenantJobs(ClusterOperator clusterOperator, ObTenantEntity tenant) {
        return clusterOperator.listDataBackupTasks().stream()
                .filter(job -> tenant.getObTenantId().equals(job.getTenantId()));
    }

    /**
     * Nothing is undone; the set row keeps whatever status run saved.
     */
    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
