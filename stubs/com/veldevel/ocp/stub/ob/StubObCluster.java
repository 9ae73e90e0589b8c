// Stand-in for the managed ob cluster: the in-memory state of one cluster (zones, servers, tenants,
// unit configs, pools and units, parameters, sessions, root service jobs, events, compaction,
// arbitration, shared storage), built from the metadb the first time it is touched and changed by
// the operator calls afterwards. Work the real cluster does in the background (jobs, compaction,
// restore, clone, ...) finishes at the first call made jobMillis after it started.
package com.veldevel.ocp.stub.ob;

import com.veldevel.ocp.obsdk.exception.OceanBaseException;
import com.veldevel.ocp.obsdk.operator.cluster.model.RootServiceEvent;
import com.veldevel.ocp.obsdk.operator.cluster.model.ServerEvent;
import com.veldevel.ocp.obsdk.operator.session.model.ObSession;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantType;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StubObCluster {

    static final long UNLIMITED_SCN = 4611686018427387903L;
    static final String ACTIVE = "ACTIVE";
    static final String INACTIVE = "INACTIVE";
    static final String DELETING = "DELETING";

    final StubObClusters registry;
    /** metadb cluster id; negative for a cluster known only by its address */
    Long id;
    String name;
    Long obClusterId;
    volatile String version;
    /** PRIMARY or STANDBY */
    String type = "PRIMARY";
    boolean standalone;
    OffsetDateTime created = OffsetDateTime.now();

    final List<Zone> zones = new ArrayList<>();
    final List<Server> servers = new ArrayList<>();
    final Map<String, StubObTenant> tenants = new ConcurrentHashMap<>();
    final List<UnitConfig> unitConfigs = new ArrayList<>();
    final List<Pool> pools = new ArrayList<>();
    final List<Unit> units = new ArrayList<>();
    final Map<String, String> parameters = new TreeMap<>();
    /** default values of the tenant parameters, by name */
    final Map<String, String> tenantParameters = new TreeMap<>();
    final List<Job> jobs = new ArrayList<>();
    final List<RootServiceEvent> events = new ArrayList<>();
    final List<ServerEvent> serverEvents = new ArrayList<>();
    final Map<String, ObSession> sessions = new LinkedHashMap<>();
    final List<Storage> storages = new ArrayList<>();
    final List<Pending> pending = new ArrayList<>();
    final Map<Long, String[]> restoreJobs = new LinkedHashMap<>();
    final List<CloneJob> cloneJobs = new ArrayList<>();
    List<String> inspectFailures = new ArrayList<>();
    /** "ip:port" of the arbitration service, null without one */
    volatile String arbitrationService;

    // cluster-wide major compaction (versions before 4.0 count rounds, later ones freeze SCNs)
    long frozenVersion = 1;
    OffsetDateTime frozenTime = OffsetDateTime.now();
    long lastMergedVersion = 1;
    boolean merging;
    boolean mergeError;

    private long seq = 1000;

    StubObCluster(StubObClusters registry, Long id, String name, Long obClusterId, String version) {
        this.registry = registry;
        this.id = id;
        this.name = name;
        this.obClusterId = obClusterId;
        this.version = version;
    }

    // ---- locking: every operator call runs under the model's monitor, after due work is finished

    synchronized <T> T call(Supplier<T> body) {
        tick();
        return body.get();
    }

    synchronized void run(Runnable body) {
        tick();
        body.run();
    }

    void tick() {
        long now = System.currentTimeMillis();
        List<Pending> due = pending.stream().filter(p -> p.at <= now).collect(Collectors.toList());
        pending.removeAll(due);
        for (Pending p : due) {
            try {
                p.action.run();
            } catch (RuntimeException e) {
                log.warn("ob cluster stand-in: background work of cluster {} failed", name, e);
            }
        }
        if (now - processCheck >= 1000) {
            processCheck = now;
            watchProcesses();
        }
        servers.stream().filter(s -> s.deleteAt != null && s.deleteAt <= now).collect(Collectors.toList())
                .forEach(this::finishDelete);
        if (merging) {
            finishMerge();
        }
    }

    private long processCheck;

    /**
     * A server's heartbeat follows its observer process in the host agent stand-in's process table:
     * it turns INACTIVE once a process seen running is gone, and ACTIVE when one runs again. A host
     * whose table never showed the process leaves the server as it is.
     */
    private void watchProcesses() {
        boolean changed = false;
        for (Server s : servers) {
            Boolean up = registry.observerUp(s.ip, s.port);
            if (up == null || DELETING.equals(s.status) && !up) {
                continue;
            }
            if (up && !ACTIVE.equals(s.status) && !DELETING.equals(s.status)) {
                s.status = ACTIVE;
                refreshService(s);
                serverEvent(s, "start_observer");
                changed = true;
            } else if (!up && Boolean.TRUE.equals(s.seenUp) && ACTIVE.equals(s.status)) {
                s.status = INACTIVE;
                refreshService(s);
                serverEvent(s, "stop_observer");
                changed = true;
            }
            s.seenUp = up || Boolean.TRUE.equals(s.seenUp);
        }
        if (changed) {
            serversChanged();
        }
    }

    /**
     * Whether an observer of the cluster runs (or no server of it is known); while none runs, the process table
     * is read again.
     */
    boolean anyActive() {
        if (servers.stream().allMatch(s -> INACTIVE.equals(s.status))) {
            watchProcesses();
        }
        return servers.isEmpty() || servers.stream().anyMatch(s -> !INACTIVE.equals(s.status));
    }

    /**
     * A server is in service while its process is up and its service is not stopped; it serves
     * (holds leaders) only while its zone is active too. A stopped zone leaves the service times.
     */
    void refreshService(Server s) {
        s.zoneActive = zones.stream().anyMatch(z -> z.name.equals(s.zone) && ACTIVE.equals(z.status));
        boolean on = !INACTIVE.equals(s.status) && !s.serviceStopped;
        s.startServiceTime = on ? (s.startServiceTime == null ? OffsetDateTime.now() : s.startServiceTime) : null;
    }

    /** Applies a change that takes servers out of service, unless a tenant would lose its leaders. */
    void keepingMajority(Runnable change, Runnable revert) {
        List<StubObTenant> live = tenants.values().stream().filter(t -> t.alive).collect(Collectors.toList());
        change.run();
        serversChanged();
        List<String> lost = live.stream().filter(t -> !t.alive).map(t -> t.name).collect(Collectors.toList());
        if (!lost.isEmpty()) {
            revert.run();
            serversChanged();
            throw error(4179, "operation not allowed: log streams of tenants %s would lose their majority", lost);
        }
    }

    /** A DELETING server leaves once its units moved to other servers of the zone; else it waits. */
    private void finishDelete(Server s) {
        Map<Unit, Server> moves = new LinkedHashMap<>();
        for (Unit u : units.stream().filter(u -> u.server == s).collect(Collectors.toList())) {
            Server target = servers.stream().filter(x -> x != s && x.zone.equals(s.zone) && x.serving()
                    && units.stream().noneMatch(o -> o.server == x && o.poolId == u.poolId)).findFirst().orElse(null);
            if (target == null) {
                return;
            }
            moves.put(u, target);
        }
        moves.forEach((u, target) -> u.server = target);
        servers.remove(s);
        event("root_service", "delete_server", "server", s.address(), "zone", s.zone, null, null);
        serversChanged();
    }

    /** Runs the action at the first call after the stand-in's job duration has passed. */
    void later(Runnable action) {
        pending.add(new Pending(System.currentTimeMillis() + registry.jobMillis, action));
    }

    long nextId() {
        return ++seq;
    }

    static OceanBaseException error(int code, String format, Object... args) {
        return new OceanBaseException(null, null, code, "HY000", String.format(format, args));
    }

    static long nowScn() {
        return System.currentTimeMillis() * 1_000_000L;
    }

    static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    boolean after(String target) {
        return com.veldevel.ocp.obsdk.util.ObSdkUtils.versionAfter(version, target);
    }

    // ---- lookups

    Zone zone(String zoneName) {
        return zones.stream().filter(z -> z.name.equals(zoneName)).findFirst()
                .orElseThrow(() -> error(4662, "zone '%s' not exist", zoneName));
    }

    Server server(String ip, Integer port) {
        return servers.stream().filter(s -> s.ip.equals(ip) && Objects.equals(s.port, port)).findFirst()
                .orElseThrow(() -> error(4659, "server '%s:%s' not exist", ip, port));
    }

    synchronized boolean hasSqlAddress(String ip, Integer sqlPort) {
        return servers.stream().anyMatch(s -> s.ip.equals(ip) && Objects.equals(s.sqlPort, sqlPort));
    }

    List<StubObTenant> tenantList() {
        return tenants.values().stream().sorted(Comparator.comparingLong(t -> t.id)).collect(Collectors.toList());
    }

    StubObTenant findTenant(Long obTenantId) {
        return tenants.values().stream().filter(t -> Objects.equals(t.id, obTenantId)).findFirst().orElse(null);
    }

    StubObTenant tenant(String tenantName) {
        StubObTenant t = tenants.get(tenantName);
        if (t == null) {
            throw error(5160, "Unknown tenant '%s'", tenantName);
        }
        return t;
    }

    StubObTenant tenant(Long obTenantId) {
        StubObTenant t = findTenant(obTenantId);
        if (t == null) {
            throw error(5160, "Unknown tenant id %s", obTenantId);
        }
        return t;
    }

    StubObTenant sysTenant() {
        return findTenant(1L);
    }

    synchronized String sysName() {
        return sysTenant().name;
    }

    UnitConfig unitConfig(String configName) {
        return unitConfigs.stream().filter(c -> c.name.equals(configName)).findFirst()
                .orElseThrow(() -> error(4613, "unit config '%s' not exist", configName));
    }

    Pool pool(String poolName) {
        return pools.stream().filter(p -> p.name.equals(poolName)).findFirst()
                .orElseThrow(() -> error(4615, "resource pool '%s' not exist", poolName));
    }

    Pool pool(long poolId) {
        return pools.stream().filter(p -> p.id == poolId).findFirst().orElse(null);
    }

    List<Unit> unitsOf(StubObTenant t) {
        return units.stream().filter(u -> t.name.equals(pool(u.poolId).tenant)).collect(Collectors.toList());
    }

    long nextTenantId() {
        long max = tenants.values().stream().mapToLong(t -> t.id).max().orElse(1);
        long next = Math.max(max, 1000) + 1;
        // from 4.0 on a user tenant's id is even: the odd one before it is its meta tenant
        return after("4.0.0.0") && next % 2 == 1 ? next + 1 : next;
    }

    // ---- parameters

    /** The value of a cluster parameter; the root service list is the servers with a root service. */
    String parameter(String parameterName) {
        if ("rootservice_list".equals(parameterName)) {
            return servers.stream().filter(s -> s.withRs).map(s -> s.ip + ":" + s.port + ":" + s.sqlPort)
                    .collect(Collectors.joining(";"));
        }
        return parameters.get(parameterName);
    }

    List<String> parameterNames() {
        List<String> names = new ArrayList<>(parameters.keySet());
        names.add("rootservice_list");
        return names;
    }

    boolean tenantLevel(String parameterName) {
        return tenantParameters.containsKey(parameterName) || "compatible".equals(parameterName);
    }

    List<String> tenantParameterNames() {
        List<String> names = new ArrayList<>(tenantParameters.keySet());
        names.add("compatible");
        return names;
    }

    /** The rows of a cluster parameter, one per server (with the server's own value where it has one). */
    Stream<com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter> parameterRows(String parameterName) {
        String value = parameter(parameterName);
        return value == null ? Stream.empty() : servers.stream()
                .map(s -> parameterRow(s, parameterName, s.parameters.getOrDefault(parameterName, value), false));
    }

    static com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter parameterRow(Server s, String parameterName,
            String value, boolean tenantLevel) {
        return com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter.builder().svrIp(s.ip).svrPort(s.port)
                .zone(s.zone).name(parameterName).value(value).dataType("STRING")
                .scope(tenantLevel ? "TENANT" : "CLUSTER").section(tenantLevel ? "TENANT" : "OBSERVER")
                .info("").editLevel("DYNAMIC_EFFECTIVE").build();
    }

    // ---- tenants

    StubObTenant addTenant(String tenantName, String mode, String primaryZone, String locality, List<String> poolNames) {
        if (tenants.containsKey(tenantName)) {
            throw error(5156, "tenant '%s' already exists", tenantName);
        }
        for (String p : poolNames) {
            Pool pool = pool(p);
            if (pool.tenant != null) {
                throw error(4614, "resource pool '%s' has already been granted to a tenant", p);
            }
        }
        StubObTenant t = new StubObTenant(this, nextTenantId(), tenantName, TenantType.USER, mode);
        t.primaryZone = StringUtils.defaultIfBlank(primaryZone, "RANDOM");
        poolNames.forEach(p -> pool(p).tenant = tenantName);
        t.locality = StringUtils.isNotBlank(locality) ? locality : unitsOf(t).stream().map(u -> u.server.zone)
                .distinct().map(z -> "FULL{1}@" + z).collect(Collectors.joining(", "));
        tenants.put(tenantName, t);
        assignUnitGroups(t);
        t.refreshAlive();
        event("tenant", "create_tenant", "tenant_id", t.id, "tenant_name", tenantName, null, null);
        return t;
    }

    void dropTenant(String tenantName) {
        StubObTenant t = tenant(tenantName);
        if (t.type == TenantType.SYS) {
            throw error(4179, "drop sys tenant not allowed");
        }
        tenants.remove(tenantName);
        pools.stream().filter(p -> tenantName.equals(p.tenant)).forEach(p -> p.tenant = null);
        units.forEach(u -> {
            if (pool(u.poolId).tenant == null) {
                u.groupId = 0;
            }
        });
        sessions.values().removeIf(s -> tenantName.equals(s.getTenant()));
        event("tenant", "drop_tenant", "tenant_id", t.id, "tenant_name", tenantName, null, null);
    }

    /** Gives the tenant's units unit groups: the n-th unit of each zone joins the n-th group. */
    void assignUnitGroups(StubObTenant t) {
        List<Unit> tenantUnits = unitsOf(t);
        Map<String, List<Unit>> byZone = new LinkedHashMap<>();
        tenantUnits.stream().sorted(Comparator.comparingLong(u -> u.id))
                .forEach(u -> byZone.computeIfAbsent(u.server.zone, k -> new ArrayList<>()).add(u));
        List<Long> groups = tenantUnits.stream().map(u -> u.groupId).filter(g -> g > 0).distinct().sorted()
                .collect(Collectors.toList());
        for (List<Unit> zoneUnits : byZone.values()) {
            for (int i = 0; i < zoneUnits.size(); i++) {
                while (groups.size() <= i) {
                    groups.add(nextId());
                }
                zoneUnits.get(i).groupId = groups.get(i);
            }
        }
        if (t.type == TenantType.USER) {
            List<Long> used = tenantUnits.stream().map(u -> u.groupId).distinct().sorted().collect(Collectors.toList());
            for (int i = 0; i < used.size(); i++) {
                t.addLogStream(1001L + i);
            }
        }
    }

    // ---- units

    /** Places count units of the pool in the zone, on distinct active servers with the fewest units. */
    void placeUnits(Pool pool, String zoneName, long count) {
        zone(zoneName);
        List<Server> taken = units.stream().filter(u -> u.poolId == pool.id).map(u -> u.server)
                .collect(Collectors.toList());
        List<Server> candidates = servers.stream()
                .filter(s -> s.zone.equals(zoneName) && ACTIVE.equals(s.status) && !taken.contains(s))
                .sorted(Comparator.comparingLong(s -> units.stream().filter(u -> u.server == s).count()))
                .collect(Collectors.toList());
        long have = taken.stream().filter(s -> s.zone.equals(zoneName)).count();
        if (candidates.size() < count - have) {
            throw error(4733, "zone '%s' resource not enough to hold %d units of pool '%s'", zoneName, count,
                    pool.name);
        }
        for (long i = have; i < count; i++) {
            units.add(new Unit(nextId(), pool.id, candidates.get((int) (i - have))));
        }
    }

    // ---- jobs, events, sessions

    Job startJob(Long tenantId, com.veldevel.ocp.obsdk.enums.RootServiceJobType jobType, Runnable onFinish) {
        Job job = new Job(nextId(), tenantId, jobType);
        jobs.add(job);
        later(() -> {
            job.status = "SUCCESS";
            job.progress = 100;
            job.modifyTime = OffsetDateTime.now();
            if (onFinish != null) {
                onFinish.run();
            }
        });
        return job;
    }

    void event(String module, String event, String name1, Object value1, String name2, Object value2, String name3,
            Object value3) {
        Server rs = servers.stream().filter(s -> s.withRs).findFirst().orElse(servers.isEmpty() ? null : servers.get(0));
        events.add(RootServiceEvent.builder().gmtCreate(now()).module(module).event(event)
                .name1(name1).value1(value1 == null ? null : String.valueOf(value1))
                .name2(name2).value2(value2 == null ? null : String.valueOf(value2))
                .name3(name3).value3(value3 == null ? null : String.valueOf(value3))
                .rsSvrIp(rs == null ? null : rs.ip).rsSvrPort(rs == null ? null : rs.port).build());
    }

    void serverEvent(Server s, String event) {
        serverEvents.add(ServerEvent.builder().gmtCreate(now()).svrIp(s.ip).svrPort(s.port).module("observer")
                .event(event).name1("zone").value1(s.zone).build());
    }

    /** The platform's login to a tenant, kept as one idle session per tenant and user like a pooled connection. */
    ObSession login(String tenantName, String user) {
        if (!tenants.containsKey(tenantName)) {
            return null;
        }
        return sessions.computeIfAbsent(tenantName + "/" + user, k -> {
            Server s = servers.stream().filter(x -> ACTIVE.equals(x.status)).findFirst().orElse(null);
            return ObSession.builder().id(nextId()).user(user).tenant(tenantName).host("127.0.0.1")
                    .command("Sleep").time(System.currentTimeMillis()).state("SLEEP").svrIp(s == null ? null : s.ip)
                    .sqlPort(s == null ? null : s.sqlPort).proxySessId(null).build();
        });
    }

    // ---- servers and compaction

    /** Called after a server's status changed: tenants without a live majority lose their leaders. */
    void serversChanged() {
        tenants.values().forEach(StubObTenant::refreshAlive);
    }

    void startMerge() {
        if (merging) {
            throw error(4023, "major freeze not allowed now: round %d is still merging", frozenVersion);
        }
        frozenVersion++;
        frozenTime = OffsetDateTime.now();
        merging = true;
        zones.forEach(z -> {
            z.mergeStatus = "MERGING";
            z.broadcastVersion = frozenVersion;
            z.mergeStartTime = frozenTime;
        });
        servers.forEach(s -> {
            s.mergeVersion = frozenVersion;
            s.mergeStart = frozenTime;
            s.mergeFinish = null;
        });
        for (StubObTenant t : tenantList()) {
            event("major_freeze", "start_major_freeze", "frozen_version", frozenVersion, "frozen_time", frozenTime,
                    "tenant_id", t.id);
        }
        finishAt = System.currentTimeMillis() + registry.jobMillis;
    }

    private long finishAt;

    /** A zone finishes its round once it is due and all its servers are active. */
    private void finishMerge() {
        if (System.currentTimeMillis() < finishAt) {
            return;
        }
        OffsetDateTime t = OffsetDateTime.now();
        for (Zone z : zones) {
            List<Server> zs = servers.stream().filter(s -> s.zone.equals(z.name)).collect(Collectors.toList());
            if ("MERGING".equals(z.mergeStatus) && zs.stream().allMatch(s -> ACTIVE.equals(s.status))) {
                z.mergeStatus = "IDLE";
                z.lastMergedVersion = frozenVersion;
                z.lastMergedTime = t;
                zs.forEach(s -> s.mergeFinish = t);
            }
        }
        if (zones.stream().allMatch(z -> "IDLE".equals(z.mergeStatus))) {
            merging = false;
            lastMergedVersion = frozenVersion;
            event("major_freeze", "global_merged", "version", frozenVersion, null, null, null, null);
        }
    }

    // ---- model parts

    static class Zone {
        String name;
        String region = "sys_region";
        String idc = "";
        String status = ACTIVE;
        long broadcastVersion = 1;
        long lastMergedVersion = 1;
        String mergeStatus = "IDLE";
        OffsetDateTime mergeStartTime;
        OffsetDateTime lastMergedTime;

        Zone(String name) {
            this.name = name;
        }
    }

    static class Server {
        String ip;
        Integer port;
        Integer sqlPort;
        String zone;
        String status = ACTIVE;
        boolean withRs;
        String buildVersion;
        OffsetDateTime startServiceTime = OffsetDateTime.now();
        long mergeVersion = 1;
        OffsetDateTime mergeStart;
        OffsetDateTime mergeFinish;
        /** service stopped by STOP SERVER, kept over process restarts until START SERVER */
        boolean serviceStopped;
        boolean zoneActive = true;
        /** whether the host's process table ever showed the observer running */
        Boolean seenUp;
        /** when a DELETING server may leave */
        Long deleteAt;
        OffsetDateTime lastMinorFreeze;
        String ioCalibration;
        /** parameter values set for this server only */
        final Map<String, String> parameters = new TreeMap<>();

        Server(String ip, Integer port, Integer sqlPort, String zone) {
            this.ip = ip;
            this.port = port;
            this.sqlPort = sqlPort;
            this.zone = zone;
        }

        String address() {
            return ip + ":" + port;
        }

        /** A DELETING server serves on until its units have moved away. */
        boolean serving() {
            return !INACTIVE.equals(status) && startServiceTime != null && zoneActive;
        }
    }

    static class UnitConfig {
        long id;
        String name;
        Double maxCpu;
        Double minCpu;
        Long memorySize;
        Long logDiskSize;
        Long dataDiskSize;
        Long maxIops;
        Long minIops;
    }

    static class Pool {
        long id;
        String name;
        String configName;
        /** the tenant it is granted to, null when unused */
        String tenant;

        Pool(long id, String name, String configName) {
            this.id = id;
            this.name = name;
            this.configName = configName;
        }
    }

    static class Unit {
        long id;
        long groupId;
        long poolId;
        Server server;
        String status = ACTIVE;

        Unit(long id, long poolId, Server server) {
            this.id = id;
            this.poolId = poolId;
            this.server = server;
        }
    }

    static class Job {
        long id;
        Long tenantId;
        com.veldevel.ocp.obsdk.enums.RootServiceJobType type;
        String status = "INPROGRESS";
        int progress;
        OffsetDateTime startTime = OffsetDateTime.now();
        OffsetDateTime modifyTime = startTime;

        Job(long id, Long tenantId, com.veldevel.ocp.obsdk.enums.RootServiceJobType type) {
            this.id = id;
            this.tenantId = tenantId;
            this.type = type;
        }
    }

    static class Storage {
        String zone;
        String path;
        String usedFor = "CLOG&DATA";
        long destId;
        String state = "ADDED";
        String endpoint;
        String extension;
        String accessInfo;
    }

    static class CloneJob {
        long id;
        StubObTenant source;
        String cloneName;
        Long cloneId;
        String status = "CLONING";
        String traceId;
        OffsetDateTime start = OffsetDateTime.now();
        OffsetDateTime finish;
    }

    record Pending(long at, Runnable action) {
    }
}
