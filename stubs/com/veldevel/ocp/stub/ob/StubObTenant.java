// Stand-in for the managed ob cluster: the in-memory state of one tenant (users, databases,
// parameters, variables, keystore, resource manager, audit, log streams, log archive and data
// backup, primary/standby role and log sync). SCNs are nanosecond times: a live primary's log ends
// now, a standby replays up to what its source has (and its recovery-until SCN) while it syncs, and
// whatever stops moving keeps the SCN it had.
package com.veldevel.ocp.stub.ob;

import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.ocp.core.util.LocalityUtils;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditObjectOption;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditStatus;
import com.veldevel.ocp.obsdk.accessor.audit.model.ObOracleAuditTrail;
import com.veldevel.ocp.obsdk.accessor.database.model.ObKeystore;
import com.veldevel.ocp.obsdk.accessor.database.model.ObTablespace;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreType;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus.SyncStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.RestoreDataMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantServiceName;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantSwitchoverStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantType;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the mutable model of one tenant, and the other stub classes read and change its
 * package-private fields directly. A standby resolves user lookups, password checks and SCNs
 * through src(), following its log restore source to another tenant. Those hops stop after 8, so
 * standbys that point at each other cannot recurse forever. Liveness is recomputed in refreshAlive
 * from the serving unit servers in full-replica zones. When liveness flips, refreshAlive calls
 * freeze first, so the SCN stops at the value it had reached. toObTenant and the helpers after it
 * turn this state into the SDK's ObTenant view, and they report a standby as read-only.
 */
public class StubObTenant {

    final StubObCluster cluster;
    final long id;
    final String name;
    final TenantType type;
    /** MYSQL or ORACLE */
    final String mode;
    String status = "NORMAL";
    String primaryZone = "RANDOM";
    String locality;
    OffsetDateTime created = OffsetDateTime.now();
    boolean locked;
    boolean readonly;
    TenantArbitrationStatus arbitration = TenantArbitrationStatus.DISABLED;
    final Map<String, String> serviceNames = new LinkedHashMap<>();
    String dataVersion;

    // primary/standby
    volatile TenantRole role = TenantRole.PRIMARY;
    TenantSwitchoverStatus switchover = TenantSwitchoverStatus.NORMAL;
    TenantProtectionMode protectionMode = TenantProtectionMode.MAXIMUM_PERFORMANCE;
    RestoreDataMode restoreDataMode = RestoreDataMode.NORMAL;
    volatile boolean alive = true;
    volatile long frozenScn = StubObCluster.nowScn();
    volatile long untilScn = StubObCluster.UNLIMITED_SCN;
    volatile boolean suspended;
    volatile ObLogRestoreSource source;
    volatile Long srcClusterId;
    volatile String srcPassword;
    /** a source taken from the metadb, whose login is taken as valid */
    volatile boolean srcTrusted;
    ChangeLogRestoreSourceInput syncDest;
    /** the cluster of the synchronous standby destination, found when it was set */
    Long syncDestClusterId;
    /** the begin SCN of the log the tenant keeps; 0 when it keeps its whole log */
    long logBeginScn;
    final Map<Long, OffsetDateTime> logStreams = new TreeMap<>();
    final Map<Long, OffsetDateTime> logStreamHistory = new TreeMap<>();

    // objects
    final Map<String, User> users = new ConcurrentHashMap<>();
    final Set<String> databases = new LinkedHashSet<>();
    final Map<String, String> parameters = new TreeMap<>();
    final Map<String, String> variables = new TreeMap<>();
    ObKeystore keystore;
    String keystorePassword;
    final List<ObTablespace> tablespaces = new ArrayList<>();
    final Map<String, OffsetDateTime> tableStats = new LinkedHashMap<>();
    boolean srsImported;
    final Map<String, String> consumerGroups = new LinkedHashMap<>();
    final Map<String, String> plans = new LinkedHashMap<>();
    final Map<String, String> groupMappings = new LinkedHashMap<>();
    final List<String> planDirectives = new ArrayList<>();
    final Map<String, String> defAuditOpts = new TreeMap<>();
    final List<ObOracleAuditStatus.StatementAuditOption> stmtAuditOpts = new ArrayList<>();
    final Map<String, ObOracleAuditStatus.ObjectAuditOption> objectAuditOpts = new LinkedHashMap<>();
    final List<ObOracleAuditTrail> auditTrails = new ArrayList<>();

    // backup
    volatile String archiveDest;
    volatile String archiveStatus;
    volatile long archiveCheckpoint;
    long archiveRound;
    long archiveStartScn;
    OffsetDateTime archiveStartTime;
    String dataBackupDest;
    final List<ObDataBackupTask> dataBackups = new ArrayList<>();

    StubObTenant(StubObCluster cluster, long id, String name, TenantType type, String mode) {
        this.cluster = cluster;
        this.id = id;
        this.name = name;
        this.type = type;
        this.mode = mode;
        this.dataVersion = StringUtils.substringBefore(cluster.version, "-");
        addLogStream(1L);
        boolean oracle = "ORACLE".equals(mode);
        users.put(oracle ? "SYS" : "root", new User(null));
        if (oracle) {
            users.put("ORAAUDITOR", new User(null));
            databases.addAll(List.of("SYS", "LBACSYS", "ORAAUDITOR"));
        } else {
            databases.addAll(List.of("information_schema", "mysql", "oceanbase", "test"));
            keystore = ObKeystore.builder().keystoreId(cluster.nextId()).keystoreName("__default_keystore")
                    .masterKeyId(0L).status(1L).build();
        }
        String zone = cluster.registry.timeZone();
        variables.putAll(cluster.registry.defaultVariables());
        variables.put("system_time_zone", zone);
        variables.put("time_zone", zone);
        variables.put("ob_compatibility_mode", mode);
        for (ObOracleAuditObjectOption o : ObOracleAuditObjectOption.values()) {
            defAuditOpts.put(o.abbreviation, "-/-");
        }
    }

    void addLogStream(Long lsId) {
        logStreams.putIfAbsent(lsId, OffsetDateTime.now());
        logStreamHistory.putIfAbsent(lsId, logStreams.get(lsId));
    }

    // ---- users

    User findUser(String user, int depth) {
        StubObTenant s = role == TenantRole.STANDBY && depth < 8 && syncing(depth) ? src() : null;
        User u = s == null ? null : s.findUser(user, depth + 1);
        return u != null ? u : users.get(user);
    }

    boolean checkPassword(String user, String password) {
        return checkPassword(user, password, 0);
    }

    /** depth: hops along log restore sources so far (two standbys may point at each other mid-switchover) */
    boolean checkPassword(String user, String password, int depth) {
        User u = findUser(user, depth);
        return u != null && !u.locked && (u.password == null || u.password.equals(password));
    }

    /** A standby that becomes primary keeps the users it replicated from its source. */
    void keepReplicatedUsers() {
        StubObTenant s = syncing() ? src() : null;
        if (s != null) {
            s.users.forEach(users::putIfAbsent);
        }
    }

    /** Takes over the data of another tenant (clone, restore, a new standby): users, objects, settings. */
    void copyFrom(StubObTenant from) {
        from.users.forEach((u, v) -> {
            User copy = new User(v.password);
            copy.locked = v.locked;
            copy.privileges.addAll(v.privileges);
            users.put(u, copy);
        });
        databases.addAll(from.databases);
        parameters.putAll(from.parameters);
        variables.putAll(from.variables);
        tablespaces.addAll(from.tablespaces);
        if (from.keystore != null) {
            keystore = new ObKeystore(from.keystore.getKeystoreId(), from.keystore.getKeystoreName(),
                    from.keystore.getMasterKeyId(), from.keystore.getStatus());
            keystorePassword = from.keystorePassword;
        }
        consumerGroups.putAll(from.consumerGroups);
        plans.putAll(from.plans);
        groupMappings.putAll(from.groupMappings);
        planDirectives.addAll(from.planDirectives);
        srsImported = from.srsImported;
        dataVersion = from.dataVersion;
    }

    // ---- liveness, leaders and SCNs

    List<String> fullZones() {
        Map<String, String> types = LocalityUtils.buildReplicaTypeMap(locality);
        return types.entrySet().stream().filter(e -> e.getValue().toUpperCase().startsWith("F"))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    List<StubObCluster.Server> unitServers() {
        return cluster.unitsOf(this).stream().map(u -> u.server).distinct().collect(Collectors.toList());
    }

    List<String> liveZones() {
        return unitServers().stream().filter(StubObCluster.Server::serving).map(s -> s.zone).distinct()
                .collect(Collectors.toList());
    }

    /** A log stream has a leader while a majority of the full replicas live (arbitration breaks a tie). */
    void refreshAlive() {
        List<String> full = fullZones();
        List<String> live = liveZones();
        boolean now;
        if (full.isEmpty()) {
            now = !live.isEmpty();
        } else {
            long up = full.stream().filter(live::contains).count();
            now = up * 2 > full.size() || arbitration.isEnabled() && up > 0 && up * 2 == full.size();
        }
        if (now != alive) {
            freeze();
            alive = now;
        }
    }

    /** The leader of every log stream: a live server of the tenant, in the primary zone when it can. */
    StubObCluster.Server leader() {
        if (!alive) {
            return null;
        }
        List<StubObCluster.Server> live = unitServers().stream().filter(StubObCluster.Server::serving)
                .collect(Collectors.toList());
        List<String> primary = List.of(StringUtils.defaultString(primaryZone).split("[;,]"));
        return live.stream().filter(s -> primary.contains(s.zone)).findFirst()
                .orElse(live.isEmpty() ? null : live.get(0));
    }

    /** The unit servers that are down while the tenant runs on (degraded under arbitration). */
    List<StubObCluster.Server> degradedServers() {
        if (!arbitration.isEnabled() || !alive) {
            return List.of();
        }
        return unitServers().stream().filter(s -> !s.serving()).collect(Collectors.toList());
    }

    StubObTenant src() {
        ObLogRestoreSource s = source;
        if (s == null) {
            return null;
        }
        if (s.getType() == ObLogRestoreType.LOCATION) {
            return cluster.registry.findArchiving(s.getValue());
        }
        StubObCluster c = cluster.registry.peek(srcClusterId);
        return c == null ? null : c.tenants.get(s.getServiceValue().getTenantName());
    }

    boolean loginOk() {
        return loginOk(0);
    }

    boolean loginOk(int depth) {
        ObLogRestoreSource s = source;
        if (s == null || s.getType() == ObLogRestoreType.LOCATION) {
            return true;
        }
        StubObTenant src = src();
        return src != null
                && (srcTrusted || src.checkPassword(s.getServiceValue().getUsername(), srcPassword, depth + 1));
    }

    boolean syncing() {
        return syncing(0);
    }

    boolean syncing(int depth) {
        return role == TenantRole.STANDBY && source != null && !suspended && alive && src() != null
                && loginOk(depth);
    }

    long scn() {
        return scn(0);
    }

    long scn(int depth) {
        if (role == TenantRole.PRIMARY) {
            return alive ? Math.max(StubObCluster.nowScn(), frozenScn) : frozenScn;
        }
        StubObTenant s = role == TenantRole.STANDBY && depth < 8 && syncing() ? src() : null;
        if (s == null) {
            return frozenScn;
        }
        long upTo = source.getType() == ObLogRestoreType.LOCATION ? s.archiveScn(depth + 1) : s.scn(depth + 1);
        return Math.max(frozenScn, Math.min(upTo, untilScn));
    }

    long archiveScn(int depth) {
        return "DOING".equals(archiveStatus) ? scn(depth) : archiveCheckpoint;
    }

    /** Keeps the SCN reached so far; called before anything that changes how the SCN moves. */
    void freeze() {
        frozenScn = scn();
    }

    SyncStatus syncStatus() {
        if (suspended) {
            return SyncStatus.RESTORE_SUSPEND;
        }
        StubObTenant s = src();
        if (s == null || source.getType() == ObLogRestoreType.SERVICE && !s.alive) {
            return SyncStatus.CHECK_NETWORK;
        }
        if (!loginOk()) {
            return SyncStatus.CHECK_USER_OR_PASSWORD;
        }
        return alive ? SyncStatus.NORMAL : SyncStatus.OTHER_ERROR;
    }

    TenantProtectionMode protectionLevel() {
        if (!protectionMode.isInStrongSync() && protectionMode != TenantProtectionMode.PRE_MAXIMUM_PROTECTION) {
            return protectionMode;
        }
        StubObCluster c = syncDest == null ? null : cluster.registry.peek(syncDestClusterId);
        StubObTenant standby = c == null ? null : c.tenants.get(syncDest.getPrimaryTenant());
        boolean inSync = standby != null && standby.syncing() && standby.src() == this;
        return inSync ? protectionMode.getLevel() : TenantProtectionMode.RESYNCHRONIZATION;
    }

    // ---- views

    ObTenant toObTenant() {
        ObTenant t = basic();
        appendRole(t);
        t.setReadonly(readonly || role != TenantRole.PRIMARY);
        t.setServiceName(serviceName());
        return t;
    }

    ObTenant basic() {
        return ObTenant.builder().tenantId(id).tenantName(name).tenantType(type).tenantMode(mode).status(status)
                .primaryZone(primaryZone).locality(locality).collationType("ORACLE".equals(mode) ? 63L : 45L)
                .existSeconds(Duration.between(created, OffsetDateTime.now()).getSeconds()).locked(locked)
                .arbitrationServiceStatus(arbitration).build();
    }

    void appendRole(ObTenant t) {
        long scn = scn();
        t.setTenantRole(role);
        t.setSwitchoverStatus(switchover);
        t.setProtectionMode(protectionMode);
        t.setProtectionLevel(protectionLevel());
        t.setRestoreDataMode(restoreDataMode);
        t.setSyncScn(scn);
        t.setReadableScn(scn);
        t.setRecoveryUntilScn(untilScn);
    }

    TenantServiceName serviceName() {
        return serviceNames.entrySet().stream().findFirst()
                .map(e -> new TenantServiceName(e.getKey(), e.getValue())).orElse(null);
    }

    /** The tenant's time zone (variable time_zone); "+8:00" reads as "+08:00". */
    ZoneId timeZone() {
        return ZoneId.of(variables.get("time_zone").trim().replaceAll("^([+-])(\\d):", "$10$2:"));
    }

    String parameter(String parameterName) {
        String v = parameters.get(parameterName);
        return v != null ? v : "compatible".equals(parameterName) ? dataVersion
                : cluster.tenantParameters.get(parameterName);
    }

    static class User {
        String password;
        boolean locked;
        final Set<String> privileges = new LinkedHashSet<>();

        User(String password) {
            this.password = password;
        }
    }

    @Override
    public String toString() {
        return name + "(" + id + ")";
    }
}
