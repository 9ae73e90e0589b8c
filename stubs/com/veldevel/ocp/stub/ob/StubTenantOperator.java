// Stand-in for the managed ob cluster: the tenants of one in-memory cluster as its sys tenant sees
// them (listing, drop, locality, data version, root service jobs, clone, log streams, log archive,
// restore sources, keystores, standby creation, service names, arbitration, resource pools).
package com.veldevel.ocp.stub.ob;

import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.util.LocalityUtils;
import com.veldevel.ocp.obsdk.accessor.database.model.BackupStorageInfo;
import com.veldevel.ocp.obsdk.accessor.database.model.ObKeystore;
import com.veldevel.ocp.obsdk.accessor.database.model.ObTablespace;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import com.veldevel.ocp.obsdk.enums.RootServiceJobType;
import com.veldevel.ocp.obsdk.enums.TenantCloneJobStatus;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.CloneTenantInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.RestoreDataMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.ScnWithTimestamp;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantCloneProgress;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantJobProgress;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantResourceLimit;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.EmptyResultDataAccessException;

public class StubTenantOperator implements TenantOperator {

    private final StubObCluster c;

    StubTenantOperator(StubObCluster c) {
        this.c = c;
    }

    @Override
    public List<ObTenant> listTenant() {
        return c.call(() -> c.tenantList().stream().map(StubObTenant::toObTenant).collect(Collectors.toList()));
    }

    @Override
    public List<ObTenant> listTenantBasic() {
        return c.call(() -> c.tenantList().stream().map(StubObTenant::basic).collect(Collectors.toList()));
    }

    @Override
    public void appendTenantRole(List<ObTenant> tenants) {
        append(tenants, (m, t) -> m.appendRole(t));
    }

    @Override
    public void appendReadOnly(List<ObTenant> tenants) {
        append(tenants, (m, t) -> t.setReadonly(m.readonly || m.role != TenantRole.PRIMARY));
    }

    @Override
    public void appendServiceName(List<ObTenant> tenants) {
        append(tenants, (m, t) -> t.setServiceName(m.serviceName()));
    }

    private void append(List<ObTenant> tenants, java.util.function.BiConsumer<StubObTenant, ObTenant> append) {
        c.run(() -> tenants.forEach(t -> {
            StubObTenant m = c.findTenant(t.getTenantId());
            if (m != null) {
                append.accept(m, t);
            }
        }));
    }

    @Override
    public ObTenant getTenant(Long obTenantId) {
        return c.call(() -> {
            StubObTenant t = c.findTenant(obTenantId);
            if (t == null) {
                throw new EmptyResultDataAccessException("no tenant of id " + obTenantId, 1);
            }
            return t.toObTenant();
        });
    }

    @Override
    public ObTenant getTenant(String tenantName) {
        return c.call(() -> {
            StubObTenant t = c.tenants.get(tenantName);
            return t == null ? null : t.toObTenant();
        });
    }

    @Override
    public void deleteTenant(String tenantName) {
        c.run(() -> c.dropTenant(tenantName));
    }

    /** Every zone of the new locality needs a unit of the tenant; the change runs as a root service job. */
    @Override
    public void modifyLocality(String tenantName, String locality) {
        c.run(() -> {
            StubObTenant t = c.tenant(tenantName);
            List<String> unitZones = c.unitsOf(t).stream().map(u -> u.server.zone).distinct().collect(Collectors.toList());
            for (String zone : LocalityUtils.getZoneList(locality)) {
                if (!unitZones.contains(zone)) {
                    throw StubObCluster.error(4660, "zone '%s' of locality has no resource pool of tenant '%s'", zone,
                            tenantName);
                }
            }
            if (Objects.equals(LocalityUtils.buildReplicaTypeMap(locality), LocalityUtils.buildReplicaTypeMap(t.locality))) {
                return;
            }
            String previous = t.locality;
            t.locality = locality;
            c.startJob(t.id, RootServiceJobType.ALTER_TENANT_LOCALITY, t::refreshAlive);
            c.event("root_service", "alter_locality", "tenant_id", t.id, "old_locality", previous, "new_locality",
                    locality);
        });
    }

    /** Runs the upgrade job of the tenant: its data version becomes the cluster's binary version. */
    @Override
    public void upgradeDataVersion(String tenantName) {
        c.run(() -> {
            StubObTenant t = c.tenant(tenantName);
            String target = new Version(c.version).getShortVersion();
            c.later(() -> {
                t.dataVersion = target;
                c.event("upgrade", "upgrade_end", "tenant_id", t.id, "data_version", target, null, null);
            });
        });
    }

    @Override
    public int countUpgradeDataVersionEvent(Long obTenantId, String targetShortVersion) {
        return c.call(() -> (int) c.events.stream().filter(e -> "upgrade".equals(e.getModule())
                && "upgrade_end".equals(e.getEvent()) && String.valueOf(obTenantId).equals(e.getValue1())
                && Objects.equals(targetShortVersion, e.getValue2())).count());
    }

    @Override
    public Map<Long, RestoreDataMode> getRestoreDataModeMap(List<Long> obTenantIds) {
        return c.call(() -> {
            Map<Long, RestoreDataMode> map = new LinkedHashMap<>();
            obTenantIds.forEach(id -> Optional.ofNullable(c.findTenant(id)).ifPresent(t -> map.put(id, t.restoreDataMode)));
            return map;
        });
    }

    /** Use and limit of cpu, memory and log disk of the tenant on each of its servers. */
    @Override
    public List<TenantResourceLimit> getTenantResourceLimit(Long obTenantId) {
        return c.call(() -> {
            StubObTenant t = c.tenant(obTenantId);
            List<TenantResourceLimit> limits = new ArrayList<>();
            for (StubObCluster.Unit u : c.unitsOf(t)) {
                StubObCluster.UnitConfig config = c.unitConfig(c.pool(u.poolId).configName);
                Map<String, Long> resources = new LinkedHashMap<>();
                resources.put("CPU", config.maxCpu == null ? 0 : config.maxCpu.longValue());
                resources.put("MEMORY", config.memorySize);
                resources.put("LOG_DISK", config.logDiskSize);
                // The session limit here is a fixed 65535, and only MAX_SESSION_NUM gets a current
                // use, counted from this tenant's sessions in the model; CPU, MEMORY and LOG_DISK
                // always show 0 in use, where a real cluster reports what each unit actually uses.
                // The CPU limit is max_cpu cut to a whole number, so 2.5 gives 2.
                resources.put("MAX_SESSION_NUM", 65535L);
                resources.forEach((name, limit) -> limits.add(TenantResourceLimit.builder().tenantId(t.id)
                        .zone(u.server.zone).svrIp(u.server.ip).svrPort(u.server.port).resourceName(name)
                        .currentUtilization("MAX_SESSION_NUM".equals(name) ? c.sessions.values().stream()
                                .filter(s -> t.name.equals(s.getTenant())).count() : 0L)
                        .limitValue(limit).build()));
            }
            return limits;
        });
    }

    @Override
    public TenantJobProgress getJobProgress(Long obTenantId, RootServiceJobType jobType) {
        return c.call(() -> c.jobs.stream().filter(j -> Objects.equals(j.tenantId, obTenantId) && j.type == jobType)
                .max(Comparator.comparingLong(j -> j.id)).map(j -> TenantJobProgress.builder().jobId(j.id)
                        .tenantId(j.tenantId).jobType(j.type).jobStatus(j.status).progress(j.progress)
                        .startTime(j.startTime).modifyTime(j.modifyTime).build()).orElse(null));
    }

    // ---- clone

    /** Creates the pool from the unit config over the source's zones, and the clone tenant; the job copies it. */
    @Override
    public ObTenant cloneTenant(CloneTenantInput input) {
        return c.call(() -> {
            StubObTenant source = c.tenant(input.getSourceTenantName());
            c.unitConfig(input.getUnitConfigName());
            if (c.tenants.containsKey(input.getClonedTenantName())) {
                throw StubObCluster.error(5156, "tenant '%s' already exists", input.getClonedTenantName());
            }
            StubObCluster.Pool pool = new StubObCluster.Pool(c.nextId(), input.getResourcePoolName(),
                    input.getUnitConfigName());
            c.pools.add(pool);
            try {
                c.unitsOf(source).stream().map(u -> u.server.zone).distinct().forEach(z -> c.placeUnits(pool, z, 1));
            } catch (RuntimeException e) {
                c.units.removeIf(u -> u.poolId == pool.id);
                c.pools.remove(pool);
                throw e;
            }
            StubObTenant clone = c.addTenant(input.getClonedTenantName(), source.mode, source.primaryZone,
                    source.locality, List.of(pool.name));
            clone.role = TenantRole.CLONE;
            clone.status = "CREATING";
            clone.frozenScn = source.scn();
            clone.logBeginScn = clone.frozenScn;
            StubObCluster.CloneJob job = new StubObCluster.CloneJob();
            job.id = c.nextId();
            job.source = source;
            job.cloneName = clone.name;
            job.cloneId = clone.id;
            job.traceId = UUID.randomUUID().toString();
            c.cloneJobs.add(job);
            c.later(() -> {
                if (c.tenants.get(clone.name) != clone || !"CLONING".equals(job.status)) {
                    return;
                }
                clone.copyFrom(source);
                clone.role = TenantRole.PRIMARY;
                clone.status = "NORMAL";
                job.status = TenantCloneJobStatus.CLONE_SYS_SUCCESS.name();
                job.finish = OffsetDateTime.now();
            });
            return clone.toObTenant();
        });
    }

    @Override
    public TenantCloneProgress getTenantCloneProgress(String clonedTenantName, Long clonedObTenantId) {
        return clone(clonedTenantName, true);
    }

    @Override
    public TenantCloneProgress getTenantCloneHistory(String clonedTenantName, Long clonedObTenantId) {
        return clone(clonedTenantName, false);
    }

    private TenantCloneProgress clone(String name, boolean running) {
        return c.call(() -> c.cloneJobs.stream().filter(j -> j.cloneName.equals(name))
                .filter(j -> running == "CLONING".equals(j.status)).max(Comparator.comparingLong(j -> j.id))
                .map(j -> TenantCloneProgress.builder().cloneJobId(j.id).sourceTenantId(j.source.id)
                        .sourceTenantName(j.source.name).cloneTenantId(j.cloneId).cloneTenantName(j.cloneName)
                        .status(TenantCloneJobStatus.valueOf(j.status)).traceId(j.traceId).startTime(j.start)
                        .finishTime(j.finish).build()).orElse(null));
    }

    /** Cancels the running clone job: the half-made tenant is dropped, its pool stays. */
    @Override
    public void cancelCloneTenant(String clonedTenantName) {
        c.run(() -> {
            StubObCluster.CloneJob job = c.cloneJobs.stream()
                    .filter(j -> j.cloneName.equals(clonedTenantName) && "CLONING".equals(j.status)).findFirst()
                    .orElseThrow(() -> StubObCluster.error(4179, "no clone job of tenant '%s' is running",
                            clonedTenantName));
            job.status = TenantCloneJobStatus.CLONE_SYS_CANCELED.name();
            job.finish = OffsetDateTime.now();
            if (c.tenants.containsKey(clonedTenantName)) {
                c.dropTenant(clonedTenantName);
            }
        });
    }

    // ---- log streams, backup and standby

    @Override
    public Map<Long, String> getLsLeaders(Long obTenantId) {
        return c.call(() -> {
            StubObTenant t = c.tenant(obTenantId);
            StubObCluster.Server leader = t.leader();
            Map<Long, String> leaders = new LinkedHashMap<>();
            // Every log stream gets the tenant's one leader server, or null when it has none. On a
            // real cluster each log stream elects its own leader, and those leaders can sit on
            // different servers.
            t.logStreams.keySet().forEach(ls -> leaders.put(ls, leader == null ? null : leader.address()));
            return leaders;
        });
    }

    @Override
    public Long getLsLogEndScn(Long obTenantId, Long lsId) {
        return c.call(() -> {
            StubObTenant t = c.tenant(obTenantId);
            if (!t.logStreams.containsKey(lsId)) {
                throw new EmptyResultDataAccessException("no log stream " + lsId + " of tenant " + obTenantId, 1);
            }
            return t.scn();
        });
    }

    @Override
    public Long getLsMaxBeginLsnTime(Long obTenantId) {
        return c.call(() -> c.tenant(obTenantId).logBeginScn);
    }

    @Override
    public ScnWithTimestamp getSyncScnWithTimestamp(Long obTenantId) {
        return c.call(() -> {
            long scn = c.tenant(obTenantId).scn();
            return new ScnWithTimestamp(scn, scn / 1000);
        });
    }

    @Override
    public Optional<ObLogBackupTask> getDoingLogBackupTask(Long obTenantId) {
        return c.call(() -> logBackupTask(c.tenant(obTenantId)));
    }

    static Optional<ObLogBackupTask> logBackupTask(StubObTenant t) {
        if (!"DOING".equals(t.archiveStatus)) {
            return Optional.empty();
        }
        return Optional.of(ObLogBackupTask.builder().tenantId(t.id).roundId(t.archiveRound).destId(1L).status("DOING")
                .startScn(t.archiveStartScn).checkpointScn(t.archiveScn(0))
                .path(StringUtils.substringBefore(t.archiveDest, "?")).startTime(t.archiveStartTime).build());
    }

    @Override
    public BackupStorageInfo getLogBackupStorageInfo(Long obTenantId) {
        return c.call(() -> {
            String dest = c.tenant(obTenantId).archiveDest;
            if (StringUtils.isEmpty(dest)) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (String kv : StringUtils.substringAfter(dest, "?").split("&")) {
                if (kv.contains("=")) {
                    params.put(StringUtils.substringBefore(kv, "="), StringUtils.substringAfter(kv, "="));
                }
            }
            // The piece switch interval is always 1d and the binding always OPTIONAL here,
            // whatever the destination string says; a real cluster reports the values the archive
            // destination was set with. Only host, access_id and access_key are read from the
            // query part, so 'p?host=h&access_id=a' gives path p, endpoint h and access id a.
            return BackupStorageInfo.builder().path(StringUtils.substringBefore(dest, "?")).endpoint(params.get("host"))
                    .accessId(params.get("access_id")).accessKey(params.get("access_key")).pieceSwitchInterval("1d")
                    .binding("OPTIONAL").build();
        });
    }

    @Override
    public ObLogRestoreSource getLogRestoreSource(Long obTenantId) {
        return c.call(() -> c.tenant(obTenantId).source);
    }

    @Override
    public List<ObLsLogRestoreStatus> getLogRestoreStatus(Long obTenantId) {
        return c.call(() -> {
            StubObTenant t = c.tenant(obTenantId);
            if (t.role != TenantRole.STANDBY || t.source == null) {
                return new ArrayList<>();
            }
            long scn = t.scn();
            ObLsLogRestoreStatus.SyncStatus status = t.syncStatus();
            return t.logStreams.keySet().stream().map(ls -> ObLsLogRestoreStatus.builder().tenantId(t.id).lsId(ls)
                    .syncLsn(scn / 1000).syncScn(scn).syncStatus(status).errCode(status.isNormal() ? 0L : -4016L)
                    .comment(status.isNormal() ? "" : status.name()).build()).collect(Collectors.toList());
        });
    }

    // ---- encryption

    @Override
    public ObKeystore getKeystore(Long obTenantId) {
        return c.call(() -> {
            ObKeystore k = c.tenant(obTenantId).keystore;
            return k == null ? null : new ObKeystore(k.getKeystoreId(), k.getKeystoreName(), k.getMasterKeyId(),
                    k.getStatus());
        });
    }

    @Override
    public ObTablespace getTablespace(Long obTenantId, String tablespaceName) {
        return c.call(() -> c.tenant(obTenantId).tablespaces.stream()
                .filter(ts -> ts.getTablespaceName().equals(tablespaceName)).findFirst().orElse(null));
    }

    @Override
    public List<ObTablespace> listEncryptedTablespace(Long obTenantId) {
        return c.call(() -> c.tenant(obTenantId).tablespaces.stream().filter(ts -> ts.getEncryptionName() != null)
                .collect(Collectors.toList()));
    }

    // ---- standby creation, service names, arbitration

    /** The standby starts empty, on the pools, and syncs from the source (copying its data) from then on. */
    @Override
    public ObTenant createStandbyTenant(String tenantName, String primaryZone, String locality,
            List<String> resourcePoolNames, ChangeLogRestoreSourceInput restoreSource) {
        return c.call(() -> {
            StubObTenant primary = c.registry.findTenant(restoreSource.getAccessPointList(),
                    restoreSource.getPrimaryTenant());
            if (primary == null) {
                throw StubObCluster.error(4012, "can not reach primary tenant '%s' at %s",
                        restoreSource.getPrimaryTenant(), restoreSource.getAccessPointList());
            }
            if (!primary.checkPassword(restoreSource.getPrimaryUsername(), restoreSource.getPrimaryPassword())) {
                throw StubObCluster.error(1045, "Access denied for user '%s@%s'", restoreSource.getPrimaryUsername(),
                        restoreSource.getPrimaryTenant());
            }
            if (primary.logBeginScn != 0) {
                throw StubObCluster.error(4179, "log of primary tenant '%s' is not complete", primary.name);
            }
            StubObTenant t = c.addTenant(tenantName, primary.mode, primaryZone, locality, resourcePoolNames);
            t.role = TenantRole.STANDBY;
            t.frozenScn = 0;
            StubStandbyAccessor.setSource(t, restoreSource);
            t.copyFrom(primary);
            return t.toObTenant();
        });
    }

    @Override
    public void createServiceName(String tenantName, String serviceName) {
        c.run(() -> {
            StubObTenant t = c.tenant(tenantName);
            if (t.serviceNames.containsKey(serviceName)) {
                throw StubObCluster.error(4179, "service name '%s' already exists", serviceName);
            }
            t.serviceNames.put(serviceName, "STOPPED");
        });
    }

    @Override
    public void startServiceName(String tenantName, String serviceName) {
        serviceName(tenantName, serviceName, "STARTED");
    }

    @Override
    public void stopServiceName(String tenantName, String serviceName) {
        serviceName(tenantName, serviceName, "STOPPED");
    }

    @Override
    public void deleteServiceName(String tenantName, String serviceName) {
        serviceName(tenantName, serviceName, null);
    }

    private void serviceName(String tenantName, String serviceName, String status) {
        c.run(() -> {
            StubObTenant t = c.tenant(tenantName);
            String current = t.serviceNames.get(serviceName);
            if (current == null) {
                throw StubObCluster.error(4179, "service name '%s' not exist", serviceName);
            }
            if (status == null) {
                if ("STARTED".equals(current)) {
                    throw StubObCluster.error(4179, "service name '%s' is started: stop it first", serviceName);
                }
                t.serviceNames.remove(serviceName);
            } else {
                t.serviceNames.put(serviceName, status);
            }
        });
    }

    /** The status passes through ENABLING/DISABLING; it needs the cluster's arbitration service. */
    @Override
    public void changeArbitrationServiceStatus(String tenantName, TenantArbitrationStatus targetStatus) {
        c.run(() -> {
            StubObTenant t = c.tenant(tenantName);
            if (targetStatus == TenantArbitrationStatus.ENABLED && c.arbitrationService == null) {
                throw StubObCluster.error(4179, "cluster has no arbitration service");
            }
            if (t.arbitration == targetStatus) {
                return;
            }
            t.arbitration = targetStatus == TenantArbitrationStatus.ENABLED ? TenantArbitrationStatus.ENABLING
                    : TenantArbitrationStatus.DISABLING;
            c.later(() -> {
                t.arbitration = targetStatus;
                t.refreshAlive();
            });
        });
    }

    @Override
    public void modifyResourcePoolList(String tenantName, List<String> resourcePoolNames) {
        c.run(() -> {
            StubObTenant t = c.tenant(tenantName);
            for (String p : resourcePoolNames) {
                StubObCluster.Pool pool = c.pool(p);
                if (pool.tenant != null && !pool.tenant.equals(tenantName)) {
                    throw StubObCluster.error(4614, "resource pool '%s' is granted to tenant '%s'", p, pool.tenant);
                }
            }
            List<String> localityZones = LocalityUtils.getZoneList(t.locality);
            for (StubObCluster.Pool pool : c.pools) {
                if (tenantName.equals(pool.tenant) && !resourcePoolNames.contains(pool.name)
                        && c.units.stream().anyMatch(u -> u.poolId == pool.id && localityZones.contains(u.server.zone))) {
                    throw StubObCluster.error(4179, "pool '%s' holds a replica of the locality: remove the zone first",
                            pool.name);
                }
            }
            c.pools.forEach(pool -> {
                if (tenantName.equals(pool.tenant) && !resourcePoolNames.contains(pool.name)) {
                    pool.tenant = null;
                    c.units.stream().filter(u -> u.poolId == pool.id).forEach(u -> u.groupId = 0);
                }
            });
            resourcePoolNames.forEach(p -> c.pool(p).tenant = tenantName);
            c.assignUnitGroups(t);
            t.refreshAlive();
        });
    }
}
