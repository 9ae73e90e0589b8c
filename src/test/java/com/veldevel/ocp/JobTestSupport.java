/*
 * Builds metadb fixtures for the job tests and waits on the tasks those tests submit. newCluster
 * drives the main chain: obPackage puts a package row in the store, then the cluster, its sys
 * logins, one region with an IDC per zone, a fresh host per server and the sys tenant are saved,
 * and an observer is installed and started on each host before the cluster stub is consulted.
 * Tenants and standbys come afterwards, because saveTenant reads the zones back from the saved
 * cluster. The package helpers build a small rpm in memory and either publish it as an upload or
 * store it with a valid package row. SEQ is static and atomic, so every subclass and thread draws
 * from the same counter for unique names.
 */
package com.veldevel.ocp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterOrigin;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.softwarepackage.SoftwarePackageMetaEntity;
import com.veldevel.ocp.core.metadb.repo.compute.softwarepackage.SoftwarePackageMetaRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.storage.BucketType;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectMetaEntity;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectMetaRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.rpm.RpmPackageInfo;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.executor.model.ob.request.StopObServerProcessRequest;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterGroupService;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.param.StartObServerProcessParam;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.event.RpmExtractListener.RpmUploadedEvent;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.business.server.ServerTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.object.ObjectStorageService;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;
import com.veldevel.ocp.stub.ob.StubObClusters;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;
import org.apache.commons.compress.archivers.cpio.CpioConstants;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

/**
 * Shared by the job tests: clusters and tenants as the platform keeps them, waiting for tasks. Names and
 * addresses are new per call (tests don't meet, the metadb may hold earlier runs). Subclasses add no
 * context configuration, so one Spring context serves them all.
 */
@SpringBootTest
public abstract class JobTestSupport {

    public static final String OB_VERSION = "4.2.1.0";
    public static final String BUILD_NUMBER = "100000102023092807";
    /**
     * Password for every login that saveLogin stores.
     */
    public static final String PASSWORD = "Job_test_pw1";
    public static final String RUN_USER = "admin";
    /**
     * Used as the install path, the run path and the home path for the rpm install of every server
     * newCluster creates.
     */
    public static final String OB_HOME = "/home/admin/ob_home";
    public static final String ARCH = "x86_64";
    public static final String OS = "el7";
    /**
     * Port each server gets; it also goes into the cluster attributes and the start parameters,
     * and observerRunning and killObserver look the process up by it.
     */
    public static final int SVR_PORT = 2882;
    public static final int SQL_PORT = 2881;
    /**
     * Static and atomic, so two names drawn in the same millisecond still differ, for example from
     * parallel test classes.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    @Autowired
    protected ClusterDaoManager clusterDaoManager;
    @Autowired
    protected TenantDaoManager tenantDaoManager;
    @Autowired
    protected TaskInstanceManager taskInstanceManager;
    @Autowired
    protected UserObOperatorFactory obOperatorFactory;
    @Autowired
    protected HostOperationService hostOperationService;
    @Autowired
    protected RemoteExecutorFactory remoteExecutorFactory;
    @Autowired
    private StubObClusters stubObClusters;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private IdcRepository idcRepository;
    @Autowired
    private RegionRepository regionRepository;
    @Autowired
    private VpcRepository vpcRepository;
    @Autowired
    private ObjectMetaRepository objectMetaRepository;
    @Autowired
    private SoftwarePackageMetaRepository packageMetaRepository;
    @Autowired
    private SoftwarePackageService softwarePackageService;
    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private ClusterGroupService clusterGroupService;
    @Autowired
    private OrganizationResourceManager organizationResourceManager;
    @Autowired
    private HostServiceManager hostServiceManager;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private ClusterHostOperationService clusterHostOperationService;
    @Autowired
    private TagRepository tagRepository;
    @Autowired
    private ObjectStorageService objectStorageService;
    @Autowired
    private ApplicationContext applicationContext;

    /** Unit tests leave mock contexts in the static bean holders that the task steps use. */
    @BeforeEach
    void restoreStaticBeanHolders() {
        // Each setApplicationContext call on a fresh instance updates the holder's static context,
        // so task steps resolve beans from this Spring context again.
        new Beans().setApplicationContext(applicationContext);
        new BeanUtils().setApplicationContext(applicationContext);
    }

    /** prefix, the time in base 36 and a counter, e.g. "t_mxrko1mn_7" */
    public static String uniqueName(String prefix) {
        return prefix + "_" + Long.toString(System.currentTimeMillis(), 36) + "_" + SEQ.incrementAndGet();
    }

    /** A host without services, at a new address 10.x.y.z that has no agent folder yet. */
    protected HostEntity newHost(Long idcId) {
        // ThreadLocalRandom avoids contention when test threads draw addresses at the same time.
        ThreadLocalRandom r = ThreadLocalRandom.current();
        String ip;
        do {
            // The second and last octets are drawn from 1..254 (the upper bound is exclusive) and
            // the third from 0..255, so the first octet is always 10 and the last is never 0 or
            // 255.
            ip = String.format("10.%d.%d.%d", r.nextInt(1, 255), r.nextInt(256), r.nextInt(1, 255));
        } while (hostRepository.findByInnerIpAddress(ip).isPresent()
                || Files.exists(Paths.get(System.getProperty("java.io.tmpdir"), "ocp-agent-stub", ip)));
        // The host row is saved with its address as its name, the fixed ARCH and OS, the given IDC
        // and the default VPC.
        return hostRepository.save(HostEntity.builder().name(ip).innerIpAddress(ip).architecture(ARCH)
                .operatingSystem(OS).idcId(idcId).vpcId(defaultVpc().getId()).build());
    }

    /** The default VPC (VPC mode off): all hosts and clusters are in it. */
    private VpcEntity defaultVpc() {
        // Looks up the VPC by the exact name "default" and saves one on first use; later calls
        // return the same row.
        return vpcRepository.findAll().stream().filter(v -> "default".equals(v.getName())).findFirst()
                .orElseGet(() -> vpcRepository.save(VpcEntity.builder().name("default").build()));
    }

    /** An IDC in a new region. */
    protected IdcEntity newIdc() {
        // A fresh region per call, so IDCs from different calls never share a region.
        RegionEntity region = regionRepository.save(RegionEntity.builder().name(uniqueName("region")).build());
        return idcRepository.save(IdcEntity.builder().name(uniqueName("idc")).regionId(region.getId()).build());
    }

    /** The observer package of the version (BUILD_NUMBER, OS, ARCH) in the package store; its file name. */
    protected String obPackage(String obVersion) {
        String rpm = ClusterOperationUtils.getRpmName(new ObVersion(obVersion + "-" + BUILD_NUMBER), ARCH, null, OS);
        // Only a missing package is added, so repeated calls for one version reuse the existing
        // rows and return the same name.
        if (!softwarePackageService.isPackageExist(rpm)) {
            // Only the bucket and the name are set on this object row; no file content is written
            // to the store.
            ObjectMetaEntity object = new ObjectMetaEntity();
            object.setBucketName(propertyManager.getSysPackageBucket());
            object.setName(rpm);
            savePackageMeta(rpm, objectMetaRepository.save(object));
        }
        return rpm;
    }

    private void savePackageMeta(String rpm, ObjectMetaEntity object) {
        // Takes the package name, version and release from the rpm file name; orElseThrow throws
        // NoSuchElementException when the name cannot be parsed.
        RpmPackageInfo info = RpmParser.parseOptional(rpm).orElseThrow();
        SoftwarePackageMetaEntity meta = new SoftwarePackageMetaEntity();
        meta.setName(info.getName());
        meta.setFileType(FileType.OB_SERVER_INSTALL_PACKAGE);
        meta.setBucketType(BucketType.LOCAL.getValue());
        meta.setVersion(info.getVersion());
        // The rpm release becomes the build number, which is what listPackage and the version
        // lookups match on.
        meta.setBuildNumber(info.getRelease());
        meta.setArchitecture(ARCH);
        meta.setOperatingSystem(OS);
        // Valid must be true, otherwise isPackageExist and nullSafeGetPackageByName would ignore
        // the row.
        meta.setValid(true);
        meta.setObjectMeta(object);
        packageMetaRepository.save(meta);
    }

    /**
     * Publishes the upload of the server package of the full version (OS, ARCH): a minimal rpm (lead, two empty
     * headers, gzip cpio payload) holding the files, keyed by their path inside the rpm.
     */
    protected void uploadObPackage(String fullVersion, Map<String, String> files) throws IOException {
        // createTempFile adds a random part to the name, so the real package name travels in the
        // event instead of in the file.
        File rpm = Files.createTempFile("jt", ".rpm").toFile();
        writeRpm(rpm, files);
        applicationContext.publishEvent(new RpmUploadedEvent(
                ClusterOperationUtils.getRpmName(new ObVersion(fullVersion), ARCH, null, OS), rpm));
        // The file is deleted as soon as publishEvent returns, so a listener has to read it within
        // that call.
        rpm.delete();
    }

    /** Keeps that server package in the package store (object and valid package row), with no upload event. */
    protected void storeObPackage(String fullVersion, Map<String, String> files) throws IOException {
        String name = ClusterOperationUtils.getRpmName(new ObVersion(fullVersion), ARCH, null, OS);
        // A fresh temp directory lets the file carry exactly the package name, which
        // createTempFile's random infix would not.
        File rpm = Files.createTempDirectory("jt").resolve(name).toFile();
        writeRpm(rpm, files);
        // The object is reloaded by the id of the stored object so that the package row links to
        // the persisted object entity.
        Long id = objectStorageService.putOrReplaceObject(200L, propertyManager.getSysPackageBucket(), rpm).getId();
        savePackageMeta(name, objectMetaRepository.findById(id).orElseThrow());
        // The file is deleted before its directory, because File.delete removes only empty
        // directories.
        rpm.delete();
        rpm.getParentFile().delete();
    }

    private static void writeRpm(File rpm, Map<String, String> files) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // The payload is built in memory, and the try block closes the cpio and gzip streams
        // before toByteArray is read, so the archive trailer and the gzip trailer are already in
        // the bytes.
        try (CpioArchiveOutputStream cpio = new CpioArchiveOutputStream(new GzipCompressorOutputStream(payload))) {
            // Entries are written in the map's iteration order, and each key becomes the entry's
            // path inside the rpm.
            for (Map.Entry<String, String> file : files.entrySet()) {
                byte[] data = file.getValue().getBytes(StandardCharsets.UTF_8);
                // The entry size is the UTF-8 byte count, not the character count; for example "é"
                // counts as 2.
                CpioArchiveEntry entry = new CpioArchiveEntry(file.getKey(), data.length);
                // Marks the entry as a regular file with permissions rw-r--r--.
                entry.setMode(CpioConstants.C_ISREG | 0644);
                cpio.putArchiveEntry(entry);
                cpio.write(data);
                cpio.closeArchiveEntry();
            }
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(rpm))) {
            // Ninety-six zero bytes form the lead.
            out.write(new byte[96]);
            // Each empty header is the 4-byte constant followed by 12 zero bytes, 16 bytes per
            // header and 32 for both, so the gzip payload starts at byte 128.
            for (int header = 0; header < 2; header++) {
                out.writeInt(0x8EADE801);
                out.write(new byte[12]);
            }
            out.write(payload.toByteArray());
        }
    }

    /**
     * A RUNNING cluster: zones zone1..N (each in an IDC of one region), servers (the first of a zone with
     * the root service) on new hosts reserved for it, the sys tenant, logins root/proxyro/ocp_monitor@sys,
     * its package in the store, observers running on the hosts; the ob stand-in has built its model.
     */
    protected ObClusterEntity newCluster(String obVersion, int zones, int serversPerZone) {
        // The package must exist before the install loop, since nullSafeGetPackageByName throws
        // otherwise.
        String rpm = obPackage(obVersion);
        String name = uniqueName("c");
        ClusterAttributes attributes = ClusterAttributes.builder().svrPort(SVR_PORT).sqlPort(SQL_PORT)
                .installPath(OB_HOME).runPath(OB_HOME).operatingSystemUser(RUN_USER).build();
        // The cluster is saved first because the logins, zones, servers, tenant and host
        // reservations all need its id.
        ObClusterEntity cluster = clusterDaoManager.save(ObClusterEntity.builder().name(name)
                .obClusterId(clusterDaoManager.generateObClusterId()).type(ObClusterType.PRIMARY)
                .status(ObClusterStatus.RUNNING).syncStatus(ObSyncStatus.VALID).origin(ObClusterOrigin.CREATED)
                .obVersion(obVersion).snapshotId(0L).creator(RUN_USER).attributesJson(attributes.toJson())
                .groupId(clusterGroupService.create(name, name + ", job test")).vpc(defaultVpc()).build());
        organizationResourceManager.addResourceForCurrentOrganization(ResourceType.CLUSTER, cluster.getId());
        // These sys logins are stored before any server starts, each with PASSWORD.
        List.of("root", "proxyro", "ocp_monitor").forEach(user -> saveLogin(cluster, "sys", user));
        List<ObServerEntity> servers = new ArrayList<>();
        List<String> zoneNames = IntStream.rangeClosed(1, zones).mapToObj(i -> "zone" + i).collect(Collectors.toList());
        // One region is shared by all zones, and each zone gets its own IDC within it.
        RegionEntity region = regionRepository.save(RegionEntity.builder().name(uniqueName("region")).build());
        for (String zoneName : zoneNames) {
            IdcEntity idc = idcRepository.save(IdcEntity.builder().name(uniqueName("idc")).regionId(region.getId()).build());
            ObZoneEntity zone = clusterDaoManager.save(ObZoneEntity.builder().name(zoneName).cluster(cluster)
                    .status(ObZoneStatus.RUNNING).idcId(idc.getId()).architecture(ARCH).packageOperatingSystem(OS)
                    .creator(RUN_USER).build());
            // Every server gets a new host reserved for this cluster's host service, so no two
            // servers share a host; for example, 2 zones with 3 servers each create 6 hosts.
            for (int i = 0; i < serversPerZone; i++) {
                HostEntity host = newHost(idc.getId());
                hostServiceManager.reserveHostInternal(host.getId(), HostServiceType.OB_CLUSTER,
                        ClusterOperationUtils.buildHostServiceName(cluster), obVersion, null);
                // withRootserver is true only for i == 0, the first server of each zone.
                servers.add(clusterDaoManager.save(ObServerEntity.builder().ip(host.getInnerIpAddress()).port(SVR_PORT)
                        .sqlPort(SQL_PORT).hostId(host.getId()).status(ObServerStatus.RUNNING).withRootserver(i == 0)
                        .version(obVersion + "-" + BUILD_NUMBER).installPath(OB_HOME).runPath(OB_HOME)
                        .runUser(RUN_USER).creator(RUN_USER).cluster(cluster).zone(zone).build()));
            }
        }
        // Saved after the zones, because saveTenant reads the zone list back from the metadb; the
        // primary zone lists the zones in order, e.g. "zone1;zone2".
        saveTenant(cluster, "sys", 1L, TenantMode.MYSQL, String.join(";", zoneNames));
        // With 2 zones this gives two addresses, one per zone, and every server is started with
        // that same list.
        List<String> rsIps = servers.stream().filter(ObServerEntity::getWithRootserver).map(ObServerEntity::getIp)
                .collect(Collectors.toList());
        SoftwarePackageMeta pkg = softwarePackageService.nullSafeGetPackageByName(rpm);
        for (ObServerEntity s : servers) {
            // as the add-server steps do: install the package, make the directories, first start
            ObPath path = ServerTaskUtils.obPath(s, new Context());
            hostOperationService.downloadAndInstallRpm(s.getHostId(), pkg, OB_HOME, true);
            clusterHostOperationService.obInstallPrepareDirectories(s.getHostId(), name, obVersion, path, RUN_USER);
            clusterHostOperationService.startObServerProcess(s.getHostId(), cluster, path, RUN_USER,
                    StartObServerProcessParam.builder().rootServerIps(rsIps).svrPort(SVR_PORT).sqlPort(SQL_PORT)
                            .serverIp(s.getIp()).zoneName(s.getZone().getName()).build(), ObServerStartupMode.NORMAL);
        }
        // Called after every observer has been started.
        stubObClusters.get(cluster.getId());
        // Reloaded so the returned entity carries the zones and servers saved after the first
        // save.
        return clusterDaoManager.nullSafeGetCluster(cluster.getId());
    }

    /** A RUNNING standby cluster row of the primary's name, group and attributes (no zones, no servers). */
    protected ObClusterEntity newStandbyCluster(ObClusterEntity primary, ObSyncStatus syncStatus) {
        // The standby shares the primary's name, group id and attributes JSON, but gets a new
        // cluster id, the STANDBY type and the given sync status.
        return clusterDaoManager.save(ObClusterEntity.builder().name(primary.getName())
                .obClusterId(clusterDaoManager.generateObClusterId()).type(ObClusterType.STANDBY)
                .status(ObClusterStatus.RUNNING).syncStatus(syncStatus).origin(ObClusterOrigin.CREATED)
                .obVersion(primary.getObVersion()).snapshotId(0L).creator(RUN_USER)
                .attributesJson(primary.getAttributesJson()).groupId(primary.getGroupId()).build());
    }

    /** A NORMAL primary tenant in all zones with its super user's login; in the stand-in with a pool and units. */
    protected ObTenantEntity newTenant(ObClusterEntity cluster, String name, TenantMode mode) {
        // The login is stored before the tenant row, using the mode's super user, e.g. root for
        // MYSQL.
        saveLogin(cluster, name, mode.getSuperUser());
        // The primary zone is "RANDOM", and the zones are every zone the cluster has when this
        // runs.
        ObTenantEntity tenant = saveTenant(cluster, name, nextObTenantId(cluster), mode, "RANDOM");
        stubObClusters.seedTenant(tenant.getId());
        // Reloaded so the caller gets the row as the tenant DAO returns it.
        return tenantDaoManager.nullSafeGetTenant(tenant.getId());
    }

    /** A NORMAL read-only standby of the primary (log transport NETWORK); in the stand-in it syncs from the primary. */
    protected ObTenantEntity newStandbyTenant(ObClusterEntity cluster, String name, ObTenantEntity primary) {
        saveLogin(cluster, name, primary.getMode().getSuperUser());
        // The standby takes the primary's mode and its own next tenant id, and is saved first as a
        // normal writable tenant.
        ObTenantEntity tenant = saveTenant(cluster, name, nextObTenantId(cluster), primary.getMode(), "RANDOM");
        // Role, primary link, transport mode and read-only flag are each updated by id after the
        // save; the reload below returns all of them.
        tenantDaoManager.updateRole(tenant.getId(), TenantRole.STANDBY);
        tenantDaoManager.updatePrimaryTenant(tenant.getId(), primary);
        tenantDaoManager.updateLogTransportMode(tenant.getId(), LogTransportMode.NETWORK);
        tenantDaoManager.updateReadonlyStatus(tenant.getId(), true);
        // Seeded only after the standby role and the primary link are written.
        stubObClusters.seedTenant(tenant.getId());
        return tenantDaoManager.nullSafeGetTenant(tenant.getId());
    }

    /** The next even id above the cluster's tenants' (1002 first). */
    private long nextObTenantId(ObClusterEntity cluster) {
        // The floor of 1000 keeps user tenants above the sys tenant's id 1; with only sys present
        // the maximum is 1, so this gives 1 + 1000 = 1001, and an empty list gives the same.
        long obTenantId = 1 + Math.max(1000L, tenantDaoManager.listTenant(cluster.getId()).stream()
                .mapToLong(ObTenantEntity::getObTenantId).max().orElse(1L));
        // Adding the remainder rounds an odd id up: 1001 becomes 1002; with 1002 as the maximum
        // the next is 1003, which becomes 1004.
        return obTenantId + obTenantId % 2;
    }

    private ObTenantEntity saveTenant(ObClusterEntity cluster, String name, long obTenantId, TenantMode mode,
            String primaryZone) {
        // Zones are read from a fresh load of the cluster and sorted by name, so a stale caller
        // entity without zones does no harm.
        List<String> zones = clusterDaoManager.nullSafeGetCluster(cluster.getId()).getZones().stream()
                .map(ObZoneEntity::getName).sorted().collect(Collectors.toList());
        ObTenantEntity t = new ObTenantEntity();
        t.setName(name);
        t.setObTenantId(obTenantId);
        t.setMode(mode);
        t.setStatus(TenantStatus.NORMAL);
        t.setPrimaryZone(primaryZone);
        t.setZoneList(zones);
        // One full replica per zone, e.g. "FULL{1}@zone1, FULL{1}@zone2"; no zones give an empty
        // locality.
        t.setLocality(zones.stream().map(z -> "FULL{1}@" + z).collect(Collectors.joining(", ")));
        t.setLocked(false);
        t.setReadonly(false);
        t.setCreator(RUN_USER);
        t.setObCluster(cluster);
        t = tenantDaoManager.saveTenant(t);
        // Registered with the current organization right after the save, since the registration
        // uses the new tenant id.
        organizationResourceManager.addResourceForCurrentOrganization(ResourceType.TENANT, t.getId());
        return t;
    }

    /** A tag key=value in the metadb. */
    protected TagEntity newTag(String key, String value) {
        TagEntity tag = new TagEntity();
        tag.setKey(key);
        tag.setValue(value);
        return tagRepository.save(tag);
    }

    /** Stores the login user@tenant of the cluster with PASSWORD. */
    protected void saveLogin(ObClusterEntity cluster, String tenantName, String user) {
        // createOrReplace keeps one login per cluster, tenant and user; calling it again replaces
        // the password rather than failing.
        credentialService.createOrReplaceCredential(CreateCredentialParam.builder().targetType(AccessTargetType.OB)
                .obJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(cluster.getId())
                        .clusterName(cluster.getName()).tenantName(tenantName).username(user).password(PASSWORD)
                        .build()).build());
    }

    /** The processes of that name in the host's process table (host agent stand-in). */
    protected List<ProcessInfo> processes(Long hostId, String name) {
        // Asks the host's agent executor for the processes of that name and returns its list.
        return remoteExecutorFactory.createAgentExecutor(hostId)
                .getProcessInfoByName(GetProcessInfoRequest.builder().processName(name).build()).getProcessInfoList();
    }

    /**
     * Checks for an observer process bound to the server's port on its host.
     */
    protected boolean observerRunning(ObServerEntity server) {
        return hostOperationService.processExists(server.getHostId(), "observer", server.getPort());
    }

    /** Stops the observer process on its host (as a crash would); returns once the cluster sees the server INACTIVE. */
    protected void killObserver(ObServerEntity server) {
        ClusterOperator operator = obOperatorFactory.createClusterOperator(server.getCluster().getId());
        // The server counts as active only while some listed server with its address reports the
        // status ACTIVE; if it disappears from the list, the wait ends too.
        Predicate<ObServer> active = s -> s.getSvrIp().equals(server.getIp()) && "ACTIVE".equals(s.getStatus());
        operator.listServers();
        // The process is stopped by port through the host's agent executor, not through the
        // cluster.
        remoteExecutorFactory.createAgentExecutor(server.getHostId())
                .stopObServerProcess(StopObServerProcessRequest.builder().port(server.getPort()).build());
        // Polls every 200 ms for up to 10 s; past the deadline the assertion fails with "<ip>
        // still active".
        long deadline = System.currentTimeMillis() + 10_000;
        while (operator.listServers().stream().anyMatch(active)) {
            assertThat(System.currentTimeMillis()).as("%s still active", server.getIp()).isLessThan(deadline);
            LockSupport.parkNanos(200_000_000L);
        }
    }

    /** The task as recorded once it ended (in any state); fails when it runs longer than 120 s. */
    protected TaskInstance awaitTask(TaskInstance submitted) {
        // Only PENDING and RUNNING count as unfinished, so every other state ends the wait; the
        // task is polled every 200 ms.
        long deadline = System.currentTimeMillis() + 120_000;
        TaskInstance task = taskInstanceManager.getTaskInstance(submitted.getId());
        while (task.getState() == TaskState.PENDING || task.getState() == TaskState.RUNNING) {
            // The assertion fails once the 120 s deadline passes, and the message names the task
            // and the state it is stuck in.
            assertThat(System.currentTimeMillis()).as("task %d '%s' still %s after 120 s", task.getId(),
                    task.getName(), task.getState()).isLessThan(deadline);
            LockSupport.parkNanos(200_000_000L);
            task = taskInstanceManager.getTaskInstance(submitted.getId());
        }
        return task;
    }

    /** Waits for the end of the task; fails with its recorded error unless it ended SUCCESSFUL. */
    protected TaskInstance awaitSuccess(TaskInstance submitted) {
        TaskInstance task = awaitTask(submitted);
        // The failure message carries the final state and the recorded error message of the task.
        assertThat(task.getState()).as("task %d '%s' ended %s: %s", task.getId(), task.getName(), task.getState(),
                task.getErrorMessage()).isEqualTo(TaskState.SUCCESSFUL);
        return task;
    }

    /** Fails unless the call throws an OcpException with the code. */
    public static void assertCode(ThrowingCallable call, ErrorCode code) {
        // The check fails if nothing is thrown, if the exception is not an OcpException, or if its
        // code differs.
        assertThatThrownBy(call).isInstanceOfSatisfying(OcpException.class,
                e -> assertThat(e.getErrorCode()).isEqualTo(code));
    }
}
