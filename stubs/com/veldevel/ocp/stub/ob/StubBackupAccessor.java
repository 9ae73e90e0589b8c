// Stand-in for the managed ob cluster: log archive and data backup of one tenant of an in-memory
// cluster. The archive runs from startLogBackup on and keeps up with the tenant's log; a data
// backup job runs for the stand-in's job duration and then completes.
package com.veldevel.ocp.stub.ob;

import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.backup.core.obsdk.accessor.BackupObAccessor;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;

import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class StubBackupAccessor extends StubTenantAccess implements BackupObAccessor, BackupAccessor {

    StubBackupAccessor(StubObCluster c, String tenantName) {
        super(c, tenantName);
    }

    @Override
    public BackupAccessor backup() {
        return this;
    }

    @Override
    public Optional<String> getLogArchiveDest() {
        return read(t -> Optional.ofNullable(StringUtils.trimToNull(t.archiveDest)));
    }

    @Override
    public void setLogArchiveDest(String dest) {
        write(t -> {
            String value = StringUtils.trimToNull(dest);
            if ("DOING".equals(t.archiveStatus) && !Objects.equals(value, t.archiveDest)) {
                throw StubObCluster.error(9027, "log archive of tenant '%s' is running: its destination can not change",
                        t.name);
            }
            t.archiveDest = value;
        });
    }

    @Override
    public void startLogBackup() {
        write(t -> {
            if (t.archiveDest == null) {
                throw StubObCluster.error(9026, "tenant '%s' has no log archive destination", t.name);
            }
            if ("DOING".equals(t.archiveStatus)) {
                throw StubObCluster.error(9028, "log archive of tenant '%s' is already running", t.name);
            }
            t.archiveRound++;
            t.archiveStartScn = t.scn();
            t.archiveStartTime = OffsetDateTime.now();
            t.archiveStatus = "DOING";
        });
    }

    @Override
    public void startDataBackup(String dataBackupDest, boolean incremental) {
        write(t -> {
            if (StringUtils.isBlank(dataBackupDest)) {
                throw StubObCluster.error(9026, "no data backup destination for tenant '%s'", t.name);
            }
            if (t.dataBackups.stream().anyMatch(j -> "DOING".equals(j.getStatus()))) {
                throw StubObCluster.error(9029, "a data backup of tenant '%s' is already running", t.name);
            }
            String path = StringUtils.substringBefore(dataBackupDest, "?");
            if (incremental && t.dataBackups.stream().noneMatch(j -> "COMPLETED".equals(j.getStatus())
                    && "FULL".equals(j.getBackupType()) && path.equals(j.getPath()))) {
                throw StubObCluster.error(9030, "no full backup of tenant '%s' under %s to add to", t.name, path);
            }
            t.dataBackupDest = dataBackupDest;
            ObDataBackupTask job = ObDataBackupTask.builder().tenantId(t.id).jobId(c.nextId())
                    .backupSetId((long) t.dataBackups.size() + 1).backupType(incremental ? "INCREMENTAL" : "FULL")
                    .status("DOING").path(path).startTime(OffsetDateTime.now()).build();
            t.dataBackups.add(job);
            c.later(() -> job.setStatus("COMPLETED"));
        });
    }
}
