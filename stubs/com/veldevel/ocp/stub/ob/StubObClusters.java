// Stand-in for the managed ob clusters: the registry of the in-memory cluster models, keyed by
// metadb cluster id. A model is built from the cluster's metadb rows (zones, servers, tenants with
// the sys tenant, version, stored logins) the first time it is touched; afterwards only the binary
// version (it changes when the platform upgrades the servers) and a new arbitration service binding
// are taken again from the metadb. A cluster reached only by an address not in the metadb gets a
// fresh model of its own (one zone, one server, the sys tenant).
package com.veldevel.ocp.stub.ob;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObParameterMetaRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObSystemVariableMetaRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.executor.model.pkg.PackageInfo;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreType;
import com.veldevel.ocp.obsdk.operator.parameter.model.ObParameterScope;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantType;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Component
public class StubObClusters {

    /** Parameters a fresh cluster starts with (cluster level). */
    private static final Map<String, String> CLUSTER_DEFAULTS = Map.ofEntries(
            Map.entry("major_freeze_duty_time", "02:00"), Map.entry("enable_rebalance", "True"),
            Map.entry("resource_hard_limit", "100"), Map.entry("enable_cgroup", "True"),
            Map.entry("__min_full_resource_pool_memory", "2147483648"), Map.entry("obconfig_url", ""),
            Map.entry("ssl_client_authentication", "False"), Map.entry("sql_protocol_min_tls_version", "none"),
            Map.entry("rpc_server_authentication_method", "ALL"), Map.entry("rpc_client_authentication_method", "NONE"),
            Map.entry("_ob_ssl_invited_nodes", "NONE"), Map.entry("_lcl_op_interval", "30ms"),
            Map.entry("memory_limit", "0"), Map.entry("system_memory", "0"), Map.entry("cpu_count", "0"),
            Map.entry("datafile_size", "0"), Map.entry("log_disk_size", "0"), Map.entry("syslog_level", "WDIAG"),
            Map.entry("enable_syslog_recycle", "False"), Map.entry("max_syslog_file_count", "0"),
            Map.entry("enable_upgrade_mode", "False"), Map.entry("enable_rereplication", "True"),
            Map.entry("server_permanent_offline_time", "3600s"), Map.entry("enable_major_freeze", "True"));

    /** Parameters every tenant starts with (tenant level). */
    private static final Map<String, String> TENANT_DEFAULTS = Map.ofEntries(
            Map.entry("major_freeze_duty_time", "02:00"), Map.entry("enable_rebalance", "True"),
            Map.entry("tde_method", "none"), Map.entry("external_kms_info", ""), Map.entry("audit_trail", "NONE"),
            Map.entry("audit_sys_operations", "False"), Map.entry("zone_deploy_mode", "homo"),
            Map.entry("_enable_adaptive_compaction", "True"), Map.entry("log_archive_concurrency", "0"),
            Map.entry("writing_throttling_trigger_percentage", "60"), Map.entry("arbitration_timeout", "5s"),
            Map.entry("max_partition_num", "8192"), Map.entry("undo_retention", "1800"));

    /** System variables every tenant starts with. */
    private static final Map<String, String> VARIABLE_DEFAULTS = Map.ofEntries(
            Map.entry("ob_tcp_invited_nodes", "127.0.0.1,::1"), Map.entry("autocommit", "ON"),
            Map.entry("ob_query_timeout", "10000000"), Map.entry("ob_trx_timeout", "100000000"),
            Map.entry("read_only", "OFF"), Map.entry("lower_case_table_names", "1"),
            Map.entry("character_set_server", "utf8mb4"), Map.entry("collation_server", "utf8mb4_general_ci"),
            Map.entry("max_connections", "4294967295"), Map.entry("sql_mode", "STRICT_ALL_TABLES"));

    private static final ObjectMapper PROCESS_READER = JsonUtils.mapper();

    @Value("${ocp.stub.ob.sql-host:127.0.0.1}")
    String sqlHost;
    @Value("${ocp.stub.ob.sql-port:3306}")
    Integer sqlPort;
    @Value("${ocp.stub.ob.sql-username:ocp}")
    String sqlUsername;
    @Value("${ocp.stub.ob.sql-password:ocp}")
    String sqlPassword;
    /** how long the work a cluster does in the background (jobs, compaction, restore, ...) takes */
    long jobMillis;

    @Autowired
    private ObClusterRepository clusterRepository;
    @Autowired
    private ArbitrationServiceRepository arbitrationServiceRepository;
    @Autowired
    private ObServerRepository serverRepository;
    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private IdcRepository idcRepository;
    @Autowired
    private RegionRepository regionRepository;
    @Autowired
    private ObParameterMetaRepository parameterMetaRepository;
    @Autowired
    private ObSystemVariableMetaRepository variableMetaRepository;
    @Autowired
    @Lazy
    private CredentialService credentialService;

    private final Map<Long, StubObCluster> clusters = new ConcurrentHashMap<>();
    private final Map<String, StubObCluster> byAddress = new ConcurrentHashMap<>();
    private final AtomicLong addressIds = new AtomicLong();

    @Value("${ocp.stub.ob.job-seconds:3}")
    void setJobSeconds(long seconds) {
        this.jobMillis = seconds * 1000L;
    }

    /** The model of a metadb cluster, built on first use. */
    public StubObCluster get(Long clusterId) {
        StubObCluster c = find(clusterId);
        if (c == null) {
            throw new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "ob cluster", clusterId);
        }
        return c;
    }

    ObTenantEntity tenantEntity(Long tenantId) {
        return tenantRepository.findById(tenantId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "tenant", tenantId));
    }

    /** The model of the cluster, null when the metadb has no such cluster. */
    synchronized StubObCluster find(Long clusterId) {
        if (clusterId == null) {
            return null;
        }
        StubObCluster c = clusters.get(clusterId);
        if (c != null && clusterId > 0) {
            StubObCluster known = c;
            clusterRepository.findById(clusterId).ifPresent(e -> {
                if (StringUtils.isNotBlank(e.getObVersion())) {
                    known.version = e.getObVersion();
                }
                // the platform binds a cluster to an arbitration service in the metadb only
                if (known.arbitrationService == null && e.getArbitrationService() != null) {
                    known.arbitrationService = e.getArbitrationService().getServiceName();
                }
            });
        } else if (c == null && clusterId > 0) {
            c = clusterRepository.findById(clusterId).map(this::build).orElse(null);
            if (c != null) {
                clusters.put(clusterId, c);
            }
        }
        return c;
    }

    /**
     * Takes a user tenant that was put into the metadb directly (as the job tests' fixture does) into
     * the model of its cluster, with its unit config, pool and units; a model not built yet reads it
     * when it is built.
     */
    public void seedTenant(Long tenantId) {
        ObTenantEntity t = tenantEntity(tenantId);
        StubObCluster c = clusters.get(t.getClusterId());
        if (c != null) {
            c.run(() -> {
                if (!c.tenants.containsKey(t.getName())) {
                    seedTenant(c, t.getObTenantId(), t.getName(), t.getMode(), t, t.getObCluster());
                }
            });
        }
    }

    /** The model of the cluster as it is (built when missing), without asking the metadb again. */
    StubObCluster peek(Long clusterId) {
        StubObCluster c = clusterId == null ? null : clusters.get(clusterId);
        return c != null ? c : find(clusterId);
    }

    /** The cluster a server's SQL port belongs to: a metadb cluster, else one known only by this address. */
    synchronized StubObCluster byAddress(String ip, Integer port, String clusterName, Long obClusterId) {
        Long id = clusterId(ip, port, clusterName, obClusterId);
        if (id != null) {
            return get(id);
        }
        StubObCluster known = clusters.values().stream().filter(c -> c.hasSqlAddress(ip, port)).findFirst().orElse(null);
        if (known != null) {
            return known;
        }
        return byAddress.computeIfAbsent(ip + ":" + port, k -> {
            StubObCluster c = new StubObCluster(this, -addressIds.incrementAndGet(),
                    StringUtils.defaultIfBlank(clusterName, "obcluster"), obClusterId, "4.2.1.0");
            StubObCluster.Zone zone = new StubObCluster.Zone("zone1");
            c.zones.add(zone);
            StubObCluster.Server server = new StubObCluster.Server(ip, 2882, port, zone.name);
            server.withRs = true;
            server.buildVersion = c.version;
            c.servers.add(server);
            seedParameters(c, null);
            seedTenant(c, 1L, "sys", TenantMode.MYSQL, null, null);
            clusters.put(c.id, c);
            return c;
        });
    }

    private Long clusterId(String ip, Integer port, String clusterName, Long obClusterId) {
        if (clusterName != null && obClusterId != null) {
            var named = clusterRepository.findByObClusterIdAndName(obClusterId, clusterName);
            if (named.isPresent()) {
                return named.get().getId();
            }
        }
        return serverRepository.findByIpAndSqlPort(ip, port).map(ObServerEntity::getCluster)
                .map(ObClusterEntity::getId).orElse(null);
    }

    /** The SQL port the metadb knows for a server; 2881 when it knows none. */
    Integer sqlPortOf(String ip, Integer port) {
        return serverRepository.findByIpAndPort(ip, port).map(ObServerEntity::getSqlPort).orElse(2881);
    }

    /** The tenant of that name in the cluster of the first access point that is known. */
    StubObTenant findTenant(List<ObAccessPoint> accessPoints, String tenantName) {
        if (accessPoints == null || tenantName == null) {
            return null;
        }
        for (ObAccessPoint p : accessPoints) {
            StubObTenant t = byAddress(p.getSvrIp(), p.getSqlPort(), null, null).tenants.get(tenantName);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** The tenant whose log archive goes to the location (parameters after '?' ignored). */
    StubObTenant findArchiving(String location) {
        String path = StringUtils.substringBefore(location, "?");
        return clusters.values().stream().distinct().flatMap(c -> c.tenants.values().stream())
                .filter(t -> t.archiveDest != null && StringUtils.substringBefore(t.archiveDest, "?").equals(path))
                .findFirst().orElse(null);
    }

    /** A tenant (in any cluster) by its cluster's name and obClusterId. */
    StubObTenant findTenant(String clusterName, Long obClusterId, String tenantName) {
        return clusters.values().stream().distinct()
                .filter(c -> Objects.equals(c.name, clusterName) && Objects.equals(c.obClusterId, obClusterId))
                .map(c -> c.tenants.get(tenantName)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /** The standby clusters of a primary (cluster-level standby): metadb clusters of its name that are standbys. */
    List<StubObCluster> standbyClusters(StubObCluster c) {
        if (ObClusterType.STANDBY.name().equals(c.type)) {
            return List.of();
        }
        return clusterRepository.findByNameAndType(c.name, ObClusterType.STANDBY).stream()
                .filter(e -> !Objects.equals(e.getId(), c.id)).map(e -> find(e.getId())).collect(Collectors.toList());
    }

    /** Whether the metadb records the cluster's sync with its primary as DISABLED (as after a failover). */
    boolean syncDisabled(Long clusterId) {
        return clusterRepository.findById(clusterId).map(e -> e.getSyncStatus() == ObSyncStatus.DISABLED).orElse(false);
    }

    /** Whether the arbitration service at the address runs (its process is on a host the platform manages). */
    boolean arbitrationRunning(String address) {
        return arbitrationServiceRepository.findAll().stream().anyMatch(a -> address.equals(a.getServiceName())
                && a.getStatus() == ArbitrationServiceStatus.RUNNING);
    }

    /**
     * Whether the observer listening on the port runs on the host, from the host agent stand-in's
     * process table (java.io.tmpdir/ocp-agent-stub/ip/state/processes.json); null without a table.
     */
    Boolean observerUp(String ip, Integer port) {
        Path table = Paths.get(System.getProperty("java.io.tmpdir"), "ocp-agent-stub", ip, "state", "processes.json");
        if (!Files.exists(table)) {
            return null;
        }
        try {
            return Arrays.stream(PROCESS_READER.readValue(table.toFile(), ProcessInfo[].class))
                    .anyMatch(p -> "observer".equals(p.getName()) && p.getPorts() != null && p.getPorts().contains(port));
        } catch (IOException e) {
            return null;
        }
    }

    /** "version-build" of the observer package installed on the host (agent stand-in's package list), or null. */
    String observerBuild(String ip) {
        Path list = Paths.get(System.getProperty("java.io.tmpdir"), "ocp-agent-stub", ip, "state", "packages.json");
        try {
            return !Files.exists(list) ? null : Arrays.stream(PROCESS_READER.readValue(list.toFile(), PackageInfo[].class))
                    .filter(p -> "oceanbase".equals(p.getName()) || "oceanbase-ce".equals(p.getName()))
                    .map(p -> p.getVersion() + "-" + p.getBuildNumber()).findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    String timeZone() {
        // The time zone comes from this JVM's default zone at the current instant, with Z written
        // as +00:00. A real cluster answers with its own configured time zone.
        ZoneOffset offset = ZoneId.systemDefault().getRules().getOffset(java.time.Instant.now());
        return "Z".equals(offset.getId()) ? "+00:00" : offset.getId();
    }

    Map<String, String> defaultVariables() {
        Map<String, String> vars = new TreeMap<>(VARIABLE_DEFAULTS);
        variableMetaRepository.findAll().forEach(v -> {
            if (v.getName() != null && v.getDefaultValue() != null) {
                vars.putIfAbsent(v.getName(), v.getDefaultValue());
            }
        });
        return vars;
    }

    /** The stored logins of the tenant: password by user. */
    Map<String, String> storedLogins(String clusterName, String tenantName) {
        Map<String, String> passwords = new HashMap<>();
        credentialService.listCredentials(SearchCredentialParam.ob(clusterName, tenantName, null)).stream()
                .map(Credential::getObJdbcSecret).filter(Objects::nonNull)
                .forEach(s -> passwords.put(s.getUsername(), s.getPassword()));
        return passwords;
    }

    String storedPassword(String clusterName, String tenantName, String user) {
        return credentialService.acquireObPassword(clusterName, tenantName, user);
    }

    // ---- building a model from the metadb

    private StubObCluster build(ObClusterEntity e) {
        log.info("ob cluster stand-in: build the model of cluster {} (id {}) from the metadb", e.getName(), e.getId());
        // When the metadb row has no version, the model takes a fixed 4.2.1.0. A real cluster
        // reports the version its servers actually run.
        StubObCluster c = new StubObCluster(this, e.getId(), e.getName(), e.getObClusterId(),
                StringUtils.defaultIfBlank(e.getObVersion(), "4.2.1.0"));
        c.type = e.getType() == null ? "PRIMARY" : e.getType().name();
        c.standalone = e.getClusterMode() == ClusterMode.STANDALONE;
        if (e.getCreateTime() != null) {
            c.created = e.getCreateTime();
        }
        for (ObZoneEntity z : CollectionUtils.emptyIfNull(e.getZones())) {
            if (z.getStatus() == ObZoneStatus.CREATING || z.getStatus() == ObZoneStatus.DELETED) {
                continue;
            }
            StubObCluster.Zone zone = new StubObCluster.Zone(z.getName());
            zone.status = z.getStatus() == ObZoneStatus.STOPPED || z.getStatus() == ObZoneStatus.SERVICE_STOPPED
                    ? StubObCluster.INACTIVE : StubObCluster.ACTIVE;
            if (z.getIdcId() != null) {
                idcRepository.findById(z.getIdcId()).ifPresent(idc -> {
                    zone.idc = idc.getName();
                    if (idc.getRegionId() != null) {
                        regionRepository.findById(idc.getRegionId()).ifPresent(r -> zone.region = r.getName());
                    }
                });
            }
            c.zones.add(zone);
        }
        String runPath = null;
        for (ObServerEntity s : CollectionUtils.emptyIfNull(e.getServers())) {
            ObServerStatus st = s.getStatus();
            if (st == ObServerStatus.CREATING || st == ObServerStatus.DELETED || s.getZone() == null) {
                continue;
            }
            StubObCluster.Server server = new StubObCluster.Server(s.getIp(), s.getPort(), s.getSqlPort(),
                    s.getZone().getName());
            server.withRs = Boolean.TRUE.equals(s.getWithRootserver());
            server.buildVersion = StringUtils.defaultIfBlank(s.getVersion(), c.version);
            if (st == ObServerStatus.PROCESS_STOPPED || st == ObServerStatus.PROCESS_STOPPING) {
                server.status = StubObCluster.INACTIVE;
                server.startServiceTime = null;
            } else if (st == ObServerStatus.DELETING) {
                server.status = StubObCluster.DELETING;
            } else if (st == ObServerStatus.SERVICE_STOPPED) {
                server.startServiceTime = null;
            }
            server.zoneActive = c.zones.stream().anyMatch(z -> z.name.equals(server.zone)
                    && StubObCluster.ACTIVE.equals(z.status));
            runPath = runPath == null ? s.getRunPath() : runPath;
            c.servers.add(server);
        }
        if (c.servers.stream().noneMatch(s -> s.withRs) && !c.servers.isEmpty()) {
            c.servers.get(0).withRs = true;
        }
        seedParameters(c, runPath);
        if (e.getStartupParameters() != null) {
            c.parameters.putAll(e.getStartupParameters());
        }
        if (e.getArbitrationService() != null) {
            c.arbitrationService = e.getArbitrationService().getServiceName();
        }
        List<ObTenantEntity> tenants = CollectionUtils.emptyIfNull(e.getTenants()).stream()
                .filter(t -> t.getObTenantId() != null && t.getObTenantId() > 0)
                .sorted(Comparator.comparing(ObTenantEntity::getObTenantId)).collect(Collectors.toList());
        if (tenants.stream().noneMatch(t -> t.getObTenantId() == 1L)) {
            seedTenant(c, 1L, "sys", TenantMode.MYSQL, null, null);
        }
        tenants.forEach(t -> seedTenant(c, t.getObTenantId(), t.getName(), t.getMode(), t, e));
        return c;
    }

    private void seedParameters(StubObCluster c, String runPath) {
        c.parameters.putAll(CLUSTER_DEFAULTS);
        c.tenantParameters.putAll(TENANT_DEFAULTS);
        parameterMetaRepository.findAll().forEach(m -> {
            if (m.getName() != null && m.getDefaultValue() != null) {
                (m.getScope() == ObParameterScope.TENANT ? c.tenantParameters : c.parameters)
                        .putIfAbsent(m.getName(), m.getDefaultValue());
            }
        });
        c.parameters.put("cluster", c.name);
        c.parameters.put("cluster_id", String.valueOf(c.obClusterId));
        c.parameters.put("data_dir", (runPath == null ? "/home/admin/oceanbase" : runPath) + "/store");
    }

    private void seedTenant(StubObCluster c, Long obTenantId, String name, TenantMode mode, ObTenantEntity e,
            ObClusterEntity cluster) {
        boolean sys = obTenantId == 1L;
        StubObTenant t = new StubObTenant(c, obTenantId, name, sys ? TenantType.SYS : TenantType.USER,
                mode == null ? "MYSQL" : mode.name());
        List<String> zoneNames = c.zones.stream().map(z -> z.name).collect(Collectors.toList());
        if (e != null) {
            t.primaryZone = StringUtils.defaultIfBlank(e.getPrimaryZone(), "RANDOM");
            if (!e.getZoneList().isEmpty()) {
                zoneNames.retainAll(e.getZoneList());
            }
            t.locality = e.getLocality();
            t.locked = Boolean.TRUE.equals(e.getLocked());
            t.readonly = Boolean.TRUE.equals(e.getReadonly());
            t.role = e.getRole() == null ? TenantRole.PRIMARY : e.getRole();
            if (e.getArbitrationStatus() != null) {
                t.arbitration = e.getArbitrationStatus();
            }
            if (StringUtils.isNotEmpty(e.getServiceName())) {
                t.serviceNames.put(e.getServiceName(), "STARTED");
            }
            if (e.getCreateTime() != null) {
                t.created = e.getCreateTime();
            }
        }
        if (StringUtils.isBlank(t.locality)) {
            t.locality = zoneNames.stream().map(z -> "FULL{1}@" + z).collect(Collectors.joining(", "));
        }
        if (sys) {
            t.primaryZone = String.join(";", zoneNames);
            t.users.putIfAbsent("ocp_monitor", new StubObTenant.User(null));
            t.databases.clear();
            t.databases.addAll(List.of("information_schema", "mysql", "oceanbase", "SYS", "LBACSYS", "ORAAUDITOR"));
        }
        storedLogins(c.name, name).forEach((u, p) -> t.users.put(u, new StubObTenant.User(p)));
        // one unit config and pool per tenant, one unit in each of its zones
        StubObCluster.UnitConfig config = new StubObCluster.UnitConfig();
        // Each seeded tenant gets a fixed unit config rather than the one it was created with. The
        // sys tenant gets 1 CPU and 2 GiB memory, a user tenant 2 CPUs and 4 GiB. The log disk is
        // three times the memory and IOPS are unlimited. Each zone gets one unit on its least
        // loaded server that is not DELETING.
        config.id = c.nextId();
        config.name = sys ? "sys_unit_config" : "config_" + name;
        config.maxCpu = sys ? 1.0 : 2.0;
        config.minCpu = config.maxCpu;
        config.memorySize = (sys ? 2L : 4L) << 30;
        config.logDiskSize = config.memorySize * 3;
        config.maxIops = Long.MAX_VALUE;
        config.minIops = Long.MAX_VALUE;
        c.unitConfigs.add(config);
        StubObCluster.Pool pool = new StubObCluster.Pool(c.nextId(), sys ? "sys_pool" : "pool_" + name, config.name);
        pool.tenant = name;
        c.pools.add(pool);
        for (String zone : zoneNames) {
            c.servers.stream().filter(s -> s.zone.equals(zone) && !StubObCluster.DELETING.equals(s.status))
                    .min(Comparator.comparingLong(s -> c.units.stream().filter(u -> u.server == s).count()))
                    .ifPresent(s -> c.units.add(new StubObCluster.Unit(c.nextId(), pool.id, s)));
        }
        c.tenants.put(name, t);
        c.assignUnitGroups(t);
        t.refreshAlive();
        if (e != null && t.role == TenantRole.STANDBY && e.getPrimaryTenant() != null) {
            // a standby of the metadb syncs from its primary over the network with a login taken as valid
            ObTenantEntity primary = e.getPrimaryTenant();
            List<ObAccessPoint> points = CollectionUtils.emptyIfNull(primary.getObCluster().getServers()).stream()
                    .map(s -> new ObAccessPoint(s.getIp(), s.getSqlPort())).collect(Collectors.toList());
            String user = primary.getMode() == TenantMode.ORACLE ? "SYS" : "root";
            t.source = ObLogRestoreSource.builder().tenantId(obTenantId).type(ObLogRestoreType.SERVICE)
                    .value(StubStandbyAccessor.serviceValue(points, user, primary.getName(), primary.getObTenantId(),
                            primary.getObCluster().getObClusterId()))
                    .recoveryDelay(0L).serviceValue(ObLogRestoreSource.ServiceValue.builder().accessPoint(points)
                            .username(user).tenantName(primary.getName()).tenantId(primary.getObTenantId())
                            .clusterId(primary.getObCluster().getObClusterId()).build()).build();
            t.srcClusterId = primary.getObCluster().getId();
            // The standby's log source is marked as trusted, with a root or SYS login that is
            // never checked. A real standby tenant must reach its primary with a working login
            // before it can sync.
            t.srcTrusted = true;
            t.frozenScn = StubObCluster.nowScn();
        }
    }
}
