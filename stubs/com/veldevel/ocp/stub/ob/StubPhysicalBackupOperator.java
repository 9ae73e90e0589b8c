// Stand-in for the managed ob cluster: physical restore on one in-memory cluster. A restore creates
// the tenant (role RESTORE) on the given pools at once; the job then runs for the stand-in's job
// duration, after which the tenant holds the source tenant's data (when the source is a cluster the
// stand-in knows) and is a standby replaying the log archive up to the restore point.
package com.veldevel.ocp.stub.ob;

import com.veldevel.backup.core.obsdk.operator.BackupObOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.option.ObRestoreOption;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreType;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StubPhysicalBackupOperator implements BackupObOperator, PhysicalBackupOperator {

    private final StubObCluster c;

    StubPhysicalBackupOperator(StubObCluster c) {
        this.c = c;
    }

    @Override
    public PhysicalBackupOperator physicalBackupOperator() {
        return this;
    }

    @Override
    public void restore(ObRestoreOption option) {
        c.run(() -> {
            long jobId = option.getRestoreJobId() == null ? c.nextId() : option.getRestoreJobId();
            if (c.restoreJobs.containsKey(jobId)) {
                throw StubObCluster.error(4179, "restore job %d already exists", jobId);
            }
            StubObTenant source = c.registry.findTenant(option.getBackupClusterName(), option.getBackupObClusterId(),
                    option.getSourceTenantName());
            StubObTenant t = c.addTenant(option.getDestinationTenantName(), source == null ? "MYSQL" : source.mode,
                    option.getPrimaryZone(), option.getLocality(), Arrays.stream(option.getResourcePoolList().split(","))
                            .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList()));
            t.role = TenantRole.RESTORE;
            t.status = "RESTORE";
            long point = option.getRestoreOffsetDateTime() == null ? (source == null ? StubObCluster.nowScn()
                    : source.archiveScn(0)) : option.getRestoreOffsetDateTime().toInstant().toEpochMilli() * 1_000_000L;
            t.frozenScn = point;
            c.restoreJobs.put(jobId, new String[] {"DOING", t.name});
            c.later(() -> {
                if (c.tenants.get(t.name) != t) {
                    c.restoreJobs.put(jobId, new String[] {"FAIL", t.name});
                    return;
                }
                if (source != null) {
                    t.copyFrom(source);
                }
                t.logBeginScn = point;
                t.untilScn = point;
                t.source = ObLogRestoreSource.builder().tenantId(t.id).type(ObLogRestoreType.LOCATION)
                        .value(option.getLogArchiveDestination()).recoveryDelay(0L).build();
                t.role = TenantRole.STANDBY;
                t.status = "NORMAL";
                c.restoreJobs.put(jobId, new String[] {"SUCCESS", t.name});
            });
        });
    }

    @Override
    public String getRestoreJobStatus(Long restoreJobId) {
        return c.call(() -> {
            String[] job = c.restoreJobs.get(restoreJobId);
            return job == null ? null : job[0];
        });
    }
}
