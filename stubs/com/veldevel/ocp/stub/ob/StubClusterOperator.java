// Stand-in for the managed ob cluster: cluster-wide reads and changes (servers, zones, standby
// clusters, backup tasks, major compaction, upgrade inspection, events, shared storage) and the
// compaction statistics and materialized views, all over the in-memory cluster model.
package com.veldevel.ocp.stub.ob;

import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.MViewOperator;
import com.veldevel.ocp.obsdk.operator.StatsOperator;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmMViewRefreshDelayDTO;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmMViewRefreshResultDTO;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmSessionKillResult;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCluster;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObClusterCompaction;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCollation;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObStandbyStatus;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantMinTableScn;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZoneStorage;
import com.veldevel.ocp.obsdk.operator.cluster.model.RootServiceEvent;
import com.veldevel.ocp.obsdk.operator.cluster.model.ServerEvent;
import com.veldevel.ocp.obsdk.operator.cluster.model.SwitchOverInfo;
import com.veldevel.ocp.obsdk.operator.mview.model.ObMView;
import com.veldevel.ocp.obsdk.operator.mview.model.ObMViewRefreshRecord;
import com.veldevel.ocp.obsdk.operator.stats.model.ObServerCompaction;
import com.veldevel.ocp.obsdk.operator.stats.model.ObServerResourceStats;
import com.veldevel.ocp.obsdk.operator.stats.model.PartitionVersionStats;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class StubClusterOperator implements ClusterOperator, StatsOperator, MViewOperator {

    private final StubObCluster c;

    StubClusterOperator(StubObCluster c) {
        this.c = c;
    }

    @Override
    public ObCluster getCluster() {
        // In this stub the status, protection mode, protection level, redo transport options and a
        // delay of 0 are fixed values, whatever state the model's servers and standbys are in;
        // only the id, name, type, SCN and creation time come from the model, unlike a real
        // cluster, which reports its current values for all of these.
        return c.call(() -> ObCluster.builder().clusterId(c.obClusterId).clusterName(c.name).type(c.type)
                .clusterStatus("VALID").protectionMode("MAXIMUM PERFORMANCE").protectionLevel("MAXIMUM PERFORMANCE")
                .redoTransportOptions("ASYNC NET_TIMEOUT = 30000000").currentScn(StubObCluster.nowScn() / 1000)
                .delayTime(0D).created(Timestamp.from(c.created.toInstant())).build());
    }

    @Override
    public String getObVersion() {
        return c.call(() -> c.version);
    }

    @Override
    public boolean isStandalone() {
        return c.call(() -> c.standalone);
    }

    @Override
    public ZoneId getSystemTenantTimeZone() {
        return c.call(() -> c.sysTenant().timeZone());
    }

    @Override
    public List<ObServer> listServers() {
        return c.call(() -> c.servers.stream().map(s -> ObServer.builder().svrIp(s.ip).svrPort(s.port)
                .sqlPort(s.sqlPort).zone(s.zone).status(s.status).withRootserver(s.withRs)
                .buildVersion(s.buildVersion).startServiceTime(s.startServiceTime).build())
                .collect(Collectors.toList()));
    }

    @Override
    public List<ObZone> listZones() {
        return c.call(() -> c.zones.stream().map(z -> ObZone.builder().zone(z.name).region(z.region).idc(z.idc)
                .status(z.status).broadcastVersion(z.broadcastVersion).lastMergedVersion(z.lastMergedVersion)
                .mergeStatus(z.mergeStatus).mergeStartTime(z.mergeStartTime).lastMergedTime(z.lastMergedTime)
                .mergeTimeout(false).build()).collect(Collectors.toList()));
    }

    @Override
    public void alterZone(String zoneName, String region, String idc) {
        c.run(() -> {
            StubObCluster.Zone z = c.zone(zoneName);
            z.region = StringUtils.defaultIfEmpty(region, z.region);
            z.idc = StringUtils.defaultIfEmpty(idc, z.idc);
            c.event("root_service", "alter_zone", "zone", zoneName, "region", z.region, "idc", z.idc);
        });
    }

    // ---- standby clusters (cluster-level, before 4.0): the metadb clusters of the same name that are standbys

    @Override
    public SwitchOverInfo getSwitchOverInfo() {
        return c.call(() -> {
            if (ObClusterType.STANDBY.name().equals(c.type)) {
                return new SwitchOverInfo("TO PRIMARY", "");
            }
            return standbys().isEmpty() ? new SwitchOverInfo("NOT ALLOWED", "no standby cluster")
                    : new SwitchOverInfo("TO STANDBY", "");
        });
    }

    @Override
    public List<ObStandbyStatus> listObStandbyStatus() {
        return c.call(() -> standbys().stream().map(s -> ObStandbyStatus.builder().clusterId(s.obClusterId)
                .clusterName(s.name).clusterRole("STANDBY")
                .clusterStatus(c.registry.syncDisabled(s.id) ? "DISABLED" : "VALID")
                .synchronizationStatus(s.servers.stream().anyMatch(StubObCluster.Server::serving) ? "OK" : "UNAVAILABLE")
                .build()).collect(Collectors.toList()));
    }

    private List<StubObCluster> standbys() {
        return c.registry.standbyClusters(c);
    }

    @Override
    public void verifyAllowStandby() {
        c.run(() -> {
            if (ObClusterType.STANDBY.name().equals(c.type)) {
                throw StubObCluster.error(4179, "cluster %s is a standby cluster: adding a standby not allowed", c.name);
            }
        });
    }

    @Override
    public void verifyDisconnectStandbyCluster(String clusterName, Long obClusterId, String newClusterName) {
        c.run(() -> {
            boolean self = Objects.equals(c.name, clusterName) && Objects.equals(c.obClusterId, obClusterId)
                    && ObClusterType.STANDBY.name().equals(c.type);
            boolean known = self || standbys().stream().anyMatch(s -> Objects.equals(s.obClusterId, obClusterId));
            if (!known) {
                throw StubObCluster.error(4179, "cluster %s:%s is not a standby cluster", clusterName, obClusterId);
            }
            if (StringUtils.isBlank(newClusterName) || newClusterName.equals(clusterName)) {
                throw StubObCluster.error(4179, "invalid new cluster name '%s'", newClusterName);
            }
        });
    }

    /** The tenants' consistent points in microseconds. */
    @Override
    public List<ObTenantMinTableScn> listObTenantTableScn() {
        return c.call(() -> c.tenantList().stream().map(t -> ObTenantMinTableScn.builder().tenantId(t.id)
                .minSysTableScn(t.scn() / 1000).minUserTableScn(t.scn() / 1000).build()).collect(Collectors.toList()));
    }

    // ---- backup

    @Override
    public List<ObDataBackupTask> listRunningDataBackupTasks() {
        return listDataBackupTasks().stream().filter(j -> "DOING".equals(j.getStatus())).collect(Collectors.toList());
    }

    @Override
    public List<ObDataBackupTask> listDataBackupTasks() {
        return c.call(() -> c.tenantList().stream().flatMap(t -> t.dataBackups.stream()).collect(Collectors.toList()));
    }

    @Override
    public List<ObLogBackupTask> listRunningLogBackupTasks() {
        return c.call(() -> c.tenantList().stream().map(StubTenantOperator::logBackupTask).filter(Optional::isPresent)
                .map(Optional::get).collect(Collectors.toList()));
    }

    // ---- compaction

    @Override
    public ObClusterCompaction getClusterCompaction() {
        return c.call(() -> ObClusterCompaction.builder().frozenVersion(c.frozenVersion).frozenTime(c.frozenTime)
                .globalBroadcastVersion(c.frozenVersion).lastMergedVersion(c.lastMergedVersion)
                .mergeStatus(c.merging ? "MERGING" : "IDLE").mergeError(c.mergeError).build());
    }

    @Override
    public void clearCompactionErrorFlag() {
        c.run(() -> c.mergeError = false);
    }

    @Override
    public void triggerCompaction() {
        c.run(c::startMerge);
    }

    /** Tablets still compacting: one per unit in a zone that has not finished the round. */
    @Override
    public int getCompactionTabletCount() {
        return c.call(() -> (int) c.units.stream().filter(u -> c.zones.stream()
                .anyMatch(z -> z.name.equals(u.server.zone) && "MERGING".equals(z.mergeStatus))).count());
    }

    // ---- upgrade

    @Override
    public void upgradeVirtualSchema() {
        c.run(() -> c.event("root_service", "upgrade_virtual_schema", "version", c.version, null, null, null, null));
    }

    /** Inspects servers, zones and tenants; what is not healthy is listed until the next inspection. */
    @Override
    public void runRootInspect() {
        c.run(() -> {
            List<String> failed = new ArrayList<>();
            c.servers.stream().filter(s -> !s.serving())
                    .forEach(s -> failed.add("server " + s.address() + " is " + s.status + (s.startServiceTime == null
                            ? " without service" : "")));
            c.zones.stream().filter(z -> !StubObCluster.ACTIVE.equals(z.status))
                    .forEach(z -> failed.add("zone " + z.name + " is " + z.status));
            c.tenantList().stream().filter(t -> !"NORMAL".equals(t.status) || !t.alive)
                    .forEach(t -> failed.add("tenant " + t.name + " is " + t.status + (t.alive ? "" : " without leader")));
            c.inspectFailures = failed;
            c.event("root_service", "root_inspection", "failed_count", failed.size(), null, null, null, null);
        });
    }

    @Override
    public List<String> listUpgradeInspectFailedInfo() {
        return c.call(() -> new ArrayList<>(c.inspectFailures));
    }

    // ---- events

    @Override
    public List<RootServiceEvent> listRootServiceEventsLike(String eventLike, Timestamp startTime, Timestamp endTime) {
        Pattern like = like(eventLike);
        return c.call(() -> c.events.stream().filter(inTime(RootServiceEvent::getGmtCreate, startTime, endTime))
                .filter(e -> like.matcher(e.getModule()).matches() || like.matcher(e.getEvent()).matches())
                .collect(Collectors.toList()));
    }

    @Override
    public List<RootServiceEvent> listRootServiceEvents(Timestamp startTime, Timestamp endTime,
            List<String> excludedModuleEvents, int limit, Integer offset) {
        List<String> excluded = excludedModuleEvents == null ? List.of() : excludedModuleEvents;
        return c.call(() -> c.events.stream().filter(after(RootServiceEvent::getGmtCreate, startTime, endTime))
                .filter(e -> !excluded.contains(e.getModule()) && !excluded.contains(e.getModule() + ":" + e.getEvent()))
                .skip(offset == null ? 0 : offset).limit(limit).collect(Collectors.toList()));
    }

    @Override
    public List<ServerEvent> listServerEvents(Timestamp startTime, Timestamp endTime, List<String> includedEvents,
            int limit, Integer offset) {
        return c.call(() -> c.serverEvents.stream().filter(after(ServerEvent::getGmtCreate, startTime, endTime))
                .filter(e -> includedEvents == null || includedEvents.isEmpty() || includedEvents.contains(e.getEvent()))
                .skip(offset == null ? 0 : offset).limit(limit).collect(Collectors.toList()));
    }

    /** In (from, to]: the event sync goes on after the last event it stored. */
    private static <T> Predicate<T> after(java.util.function.Function<T, Timestamp> time, Timestamp from,
            Timestamp to) {
        return e -> (from == null || time.apply(e).after(from)) && (to == null || !time.apply(e).after(to));
    }

    private static <T> Predicate<T> inTime(java.util.function.Function<T, Timestamp> time, Timestamp from,
            Timestamp to) {
        return e -> (from == null || !time.apply(e).before(from)) && (to == null || !time.apply(e).after(to));
    }

    /** A SQL LIKE pattern ('%', '_'), case-insensitive. */
    static Pattern like(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char ch : StringUtils.defaultString(pattern, "%").toCharArray()) {
            sb.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    // ---- shared storage

    @Override
    public List<ObZoneStorage> listZoneStorages() {
        return c.call(() -> c.storages.stream().map(s -> ObZoneStorage.builder().zone(s.zone).path(s.path)
                .usedFor(s.usedFor).destId(s.destId).state(s.state).endpoint(s.endpoint).extension(s.extension)
                .build()).collect(Collectors.toList()));
    }

    @Override
    public void changeSharedStorageDestAttribute(String path, String attribute) {
        changeStorage(path, s -> s.extension = attribute);
    }

    @Override
    public void changeSharedStorageDestAccessInfo(String path, String accessInfo, String region) {
        changeStorage(path, s -> {
            s.accessInfo = accessInfo;
            if (StringUtils.isNotEmpty(region)) {
                s.extension = "region=" + region;
            }
        });
    }

    private void changeStorage(String path, java.util.function.Consumer<StubObCluster.Storage> change) {
        c.run(() -> {
            List<StubObCluster.Storage> matched = c.storages.stream().filter(s -> s.path.equals(path))
                    .collect(Collectors.toList());
            if (matched.isEmpty()) {
                throw StubObCluster.error(4018, "shared storage destination '%s' not exist", path);
            }
            matched.forEach(s -> {
                change.accept(s);
                s.state = "CHANGING";
            });
            c.later(() -> matched.forEach(s -> s.state = "CHANGED"));
        });
    }

    // ---- auto partitioned tables, materialized views, killed sessions: the model holds no tables,
    // materialized views or killed sessions, so these read as none

    @Override
    public int getDivisionSplitNum() {
        return c.call(() -> 0);
    }

    @Override
    public Map<String, Long> getAutoTableTypeMap() {
        return c.call(TreeMap::new);
    }

    @Override
    public Map<String, Long> getAutoTableStoreMap() {
        return c.call(TreeMap::new);
    }

    @Override
    public Map<String, Long> getAutoTablePartTypeMap() {
        return c.call(TreeMap::new);
    }

    @Override
    public List<OcpAlarmMViewRefreshResultDTO> getMViewRefreshResultDtoList() {
        return c.call(ArrayList::new);
    }

    @Override
    public List<OcpAlarmMViewRefreshDelayDTO> getMViewRefreshDelayDtoList() {
        return c.call(ArrayList::new);
    }

    @Override
    public List<OcpAlarmSessionKillResult> getSessionKillResult() {
        return c.call(ArrayList::new);
    }

    @Override
    public List<ObMView> listMViews(Long obTenantId) {
        return c.call(() -> {
            c.tenant(obTenantId);
            return new ArrayList<>();
        });
    }

    @Override
    public List<ObMViewRefreshRecord> listMViewRefreshRecords(Long obTenantId, OffsetDateTime startTime,
            OffsetDateTime endTime, boolean onlyTimeout) {
        return c.call(() -> {
            c.tenant(obTenantId);
            return new ArrayList<>();
        });
    }

    // ---- compaction statistics

    /** Units (standing for their partitions) by the data version their zone has merged. */
    @Override
    public List<PartitionVersionStats> allClusterPartitionVersionStats() {
        return c.call(() -> {
            Map<Long, Long> byVersion = new TreeMap<>();
            c.units.forEach(u -> c.zones.stream().filter(z -> z.name.equals(u.server.zone)).findFirst()
                    .ifPresent(z -> byVersion.merge(z.lastMergedVersion, 1L, Long::sum)));
            return byVersion.entrySet().stream().map(e -> new PartitionVersionStats(e.getKey(), e.getValue()))
                    .collect(Collectors.toList());
        });
    }

    @Override
    public List<ObServerCompaction> allServerCompactions() {
        return c.call(() -> c.servers.stream().sorted(Comparator.comparing(StubObCluster.Server::address)).map(s -> {
            long total = c.units.stream().filter(u -> u.server == s).count();
            return ObServerCompaction.builder().svrIp(s.ip).svrPort(s.port).zone(s.zone).version(s.mergeVersion)
                    .startTime(s.mergeStart).finishTime(s.mergeFinish).totalPartitionCount(total)
                    .mergedPartitionCount(s.mergeFinish == null ? 0 : total).build();
        }).collect(Collectors.toList()));
    }

    /** The collations a cluster supports. */
    @Override
    public List<ObCollation> listCollations() {
        // This stub always answers with the same twelve collations from COLLATIONS, whatever the
        // cluster's version, unlike a real cluster, which reports the collations its own version
        // supports.
        return c.call(() -> COLLATIONS.stream().map(x -> new ObCollation(Long.valueOf(x[0]), x[1], x[2], "1".equals(x[3])))
                .collect(Collectors.toList()));
    }

    private static final List<String[]> COLLATIONS = List.of(new String[] {"45", "utf8mb4_general_ci", "utf8mb4", "1"},
            new String[] {"46", "utf8mb4_bin", "utf8mb4", "0"}, new String[] {"224", "utf8mb4_unicode_ci", "utf8mb4", "0"},
            new String[] {"63", "binary", "binary", "1"}, new String[] {"28", "gbk_chinese_ci", "gbk", "1"},
            new String[] {"87", "gbk_bin", "gbk", "0"}, new String[] {"54", "utf16_general_ci", "utf16", "1"},
            new String[] {"55", "utf16_bin", "utf16", "0"}, new String[] {"248", "gb18030_chinese_ci", "gb18030", "1"},
            new String[] {"249", "gb18030_bin", "gb18030", "0"}, new String[] {"8", "latin1_swedish_ci", "latin1", "1"},
            new String[] {"47", "latin1_bin", "latin1", "0"});

    /**
     * Capacities from the server's cpu_count, memory_limit and datafile_size (0 means the host's
     * defaults: 16 cpus, 32 GB, 200 GB); data disk in use and replicas from the units it holds.
     */
    @Override
    public List<ObServerResourceStats> allServerResourceStats() {
        return c.call(() -> c.servers.stream().map(s -> {
            List<StubObCluster.Unit> held = c.units.stream().filter(u -> u.server == s).collect(Collectors.toList());
            long inUse = held.stream().map(u -> c.unitConfig(c.pool(u.poolId).configName).dataDiskSize)
                    .mapToLong(d -> d == null ? 1L << 30 : d).sum();
            long replicas = held.stream().map(u -> c.tenants.get(String.valueOf(c.pool(u.poolId).tenant)))
                    .mapToLong(t -> t == null ? 1 : t.logStreams.size()).sum();
            return ObServerResourceStats.builder().svrIp(s.ip).svrPort(s.port).zone(s.zone)
                    .cpuCapacity((double) capacity(s, "cpu_count", 16)).memCapacityByte(capacity(s, "memory_limit", 32L << 30))
                    .dataDiskCapacityByte(capacity(s, "datafile_size", 200L << 30)).dataDiskInUseByte(inUse)
                    .partitionCount(replicas).build();
        }).collect(Collectors.toList()));
    }

    private long capacity(StubObCluster.Server s, String name, long fallback) {
        long v = bytes(s.parameters.getOrDefault(name, c.parameter(name)));
        return v > 0 ? v : fallback;
    }

    /** A number with an optional unit (K, M, G, T, with or without B); 0 when there is none. */
    private static long bytes(String value) {
        java.util.regex.Matcher m = Pattern.compile("^\\s*(\\d+)\\s*([KMGT]?)B?\\s*$", Pattern.CASE_INSENSITIVE)
                .matcher(StringUtils.defaultString(value));
        if (!m.matches()) {
            return 0;
        }
        int shift = "KMGT".indexOf(m.group(2).toUpperCase()) + 1;
        return Long.parseLong(m.group(1)) << (10 * shift);
    }

    // ---- servers and zones

    @Override
    public void addServer(String svrIp, Integer svrPort, String zoneName) {
        c.run(() -> {
            c.zone(zoneName);
            if (c.servers.stream().anyMatch(s -> s.ip.equals(svrIp) && s.port.equals(svrPort))) {
                throw StubObCluster.error(4658, "server '%s:%s' already exists", svrIp, svrPort);
            }
            StubObCluster.Server s = new StubObCluster.Server(svrIp, svrPort, c.registry.sqlPortOf(svrIp, svrPort),
                    zoneName);
            s.buildVersion = StringUtils.defaultIfBlank(c.registry.observerBuild(svrIp), c.version);
            c.servers.add(s);
            c.refreshService(s);
            c.event("root_service", "add_server", "server", s.address(), "zone", zoneName, null, null);
            c.serversChanged();
        });
    }

    @Override
    public void deleteServer(String svrIp, Integer svrPort, String zoneName) {
        c.run(() -> {
            StubObCluster.Server s = serverOf(svrIp, svrPort, zoneName);
            if (c.servers.stream().filter(x -> x.withRs).allMatch(x -> x == s) && s.withRs) {
                throw StubObCluster.error(4179, "deleting the last root service server '%s' not allowed", s.address());
            }
            s.status = StubObCluster.DELETING;
            s.deleteAt = System.currentTimeMillis() + c.registry.jobMillis;
        });
    }

    @Override
    public void cancelDeleteServer(String svrIp, Integer svrPort, String zoneName) {
        c.run(() -> {
            StubObCluster.Server s = serverOf(svrIp, svrPort, zoneName);
            if (!StubObCluster.DELETING.equals(s.status)) {
                throw StubObCluster.error(4179, "server '%s' is not being deleted", s.address());
            }
            s.status = StubObCluster.ACTIVE;
            s.deleteAt = null;
            c.refreshService(s);
            c.serversChanged();
        });
    }

    @Override
    public void startServer(String svrIp, Integer svrPort, String zoneName) {
        c.run(() -> {
            StubObCluster.Server s = serverOf(svrIp, svrPort, zoneName);
            s.serviceStopped = false;
            c.refreshService(s);
            c.serversChanged();
        });
    }

    @Override
    public void stopServer(String svrIp, Integer svrPort, String zoneName) {
        c.run(() -> {
            StubObCluster.Server s = serverOf(svrIp, svrPort, zoneName);
            c.keepingMajority(() -> {
                s.serviceStopped = true;
                c.refreshService(s);
            }, () -> {
                s.serviceStopped = false;
                c.refreshService(s);
            });
        });
    }

    private StubObCluster.Server serverOf(String svrIp, Integer svrPort, String zoneName) {
        StubObCluster.Server s = c.server(svrIp, svrPort);
        if (zoneName != null && !zoneName.equals(s.zone)) {
            throw StubObCluster.error(4659, "server '%s' is not in zone '%s'", s.address(), zoneName);
        }
        return s;
    }

    @Override
    public void minorFreezeServer(String svrIp, Integer svrPort) {
        c.run(() -> {
            StubObCluster.Server s = c.server(svrIp, svrPort);
            if (StubObCluster.INACTIVE.equals(s.status)) {
                throw StubObCluster.error(4179, "server '%s' is not active", s.address());
            }
            s.lastMinorFreeze = OffsetDateTime.now();
            c.event("minor_freeze", "do_minor_freeze", "server", s.address(), null, null, null, null);
        });
    }

    @Override
    public void addZone(String zoneName, String region) {
        c.run(() -> {
            if (c.zones.stream().anyMatch(z -> z.name.equals(zoneName))) {
                throw StubObCluster.error(4663, "zone '%s' already exists", zoneName);
            }
            StubObCluster.Zone z = new StubObCluster.Zone(zoneName);
            z.status = StubObCluster.INACTIVE;
            z.region = StringUtils.defaultIfEmpty(region, z.region);
            z.broadcastVersion = c.frozenVersion;
            z.lastMergedVersion = c.lastMergedVersion;
            c.zones.add(z);
            c.event("root_service", "add_zone", "zone", zoneName, "region", z.region, null, null);
        });
    }

    @Override
    public void startZone(String zoneName) {
        c.run(() -> {
            c.zone(zoneName).status = StubObCluster.ACTIVE;
            c.servers.stream().filter(s -> s.zone.equals(zoneName)).forEach(c::refreshService);
            c.serversChanged();
        });
    }

    @Override
    public void stopZone(String zoneName) {
        c.run(() -> {
            StubObCluster.Zone z = c.zone(zoneName);
            Runnable apply = () -> c.servers.stream().filter(s -> s.zone.equals(zoneName)).forEach(c::refreshService);
            c.keepingMajority(() -> {
                z.status = StubObCluster.INACTIVE;
                apply.run();
            }, () -> {
                z.status = StubObCluster.ACTIVE;
                apply.run();
            });
        });
    }

    @Override
    public void deleteZone(String zoneName) {
        c.run(() -> {
            StubObCluster.Zone z = c.zone(zoneName);
            if (!StubObCluster.INACTIVE.equals(z.status)) {
                throw StubObCluster.error(4179, "zone '%s' is active: stop it first", zoneName);
            }
            if (c.servers.stream().anyMatch(s -> s.zone.equals(zoneName))) {
                throw StubObCluster.error(4179, "zone '%s' still has servers", zoneName);
            }
            c.zones.remove(z);
            c.storages.removeIf(s -> s.zone.equals(zoneName));
            c.event("root_service", "delete_zone", "zone", zoneName, null, null, null, null);
        });
    }

    @Override
    public void addSharedStorageDest(String zoneName, String path, String accessInfo, String region) {
        c.run(() -> {
            c.zone(zoneName);
            if (c.storages.stream().anyMatch(s -> s.zone.equals(zoneName) && s.path.equals(path))) {
                throw StubObCluster.error(4179, "zone '%s' already has storage '%s'", zoneName, path);
            }
            StubObCluster.Storage s = new StubObCluster.Storage();
            s.zone = zoneName;
            s.path = path;
            s.destId = c.nextId();
            s.accessInfo = accessInfo;
            s.endpoint = java.util.Arrays.stream(StringUtils.defaultString(accessInfo).split("&"))
                    .filter(kv -> kv.startsWith("host=")).map(kv -> kv.substring(5)).findFirst().orElse(null);
            s.extension = StringUtils.isEmpty(region) ? null : "region=" + region;
            s.state = "ADDING";
            c.storages.add(s);
            c.later(() -> s.state = "ADDED");
        });
    }

    @Override
    public void dropSharedStorageDest(String zoneName, String path) {
        c.run(() -> {
            StubObCluster.Storage s = c.storages.stream().filter(x -> x.zone.equals(zoneName) && x.path.equals(path))
                    .findFirst().orElseThrow(() -> StubObCluster.error(4018, "zone '%s' has no storage '%s'", zoneName,
                            path));
            s.state = "DROPPING";
            c.later(() -> c.storages.remove(s));
        });
    }

    /** The calibration job measures the server's disk for the stand-in's job duration; a server down fails it. */
    @Override
    public void runIoCalibration(String svrIp, Integer svrPort) {
        c.run(() -> {
            StubObCluster.Server s = c.server(svrIp, svrPort);
            if (!s.serving()) {
                throw StubObCluster.error(4179, "server '%s' is not in service", s.address());
            }
            s.ioCalibration = "IN PROGRESS";
            c.later(() -> s.ioCalibration = s.serving() ? "READY" : "FAILED");
        });
    }

    @Override
    public String getIoCalibrationStatus(String svrIp, Integer svrPort) {
        return c.call(() -> c.server(svrIp, svrPort).ioCalibration);
    }
}
