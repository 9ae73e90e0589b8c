/*
 * Turns server-level requests on a managed database cluster (add, delete, replace, start, stop,
 * restart, reinstall) into task DAGs that a task engine runs later. Each public entry point loads
 * the cluster, zone and server entities, checks their statuses and other preconditions, and marks
 * the cluster and zone OPERATING with a transitional server status. It then fills a Context with
 * ids, names, statuses, credentials and startup options, chains task nodes on a TemplateBuilder,
 * and submits the built template. Private helpers share the validation, status-marking,
 * startup-parameter merging and add-server context steps across these flows, so add and reinstall
 * reuse the same context builder.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.google.common.collect.ImmutableMap;
import com.veldevel.ocp.common.lang.pattern.Standard;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.vpc.util.VpcHostUtils;
import com.veldevel.ocp.core.common.idempotent.Idempotent;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.ob.cluster.WatchedScenario;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.info.OcpBuildInfo;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.ServerOperationService;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.helper.ClusterValidateUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.param.AddServerParam;
import com.veldevel.ocp.obops.cluster.param.BatchAddServerRequest;
import com.veldevel.ocp.obops.cluster.param.BatchDeleteObServerRequest;
import com.veldevel.ocp.obops.cluster.param.DeleteObServerRequest;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.cluster.param.ReinstallServerParam;
import com.veldevel.ocp.obops.cluster.param.ReplaceServerParam;
import com.veldevel.ocp.obops.cluster.param.RestartServerParam;
import com.veldevel.ocp.obops.cluster.param.StartObServerRequest;
import com.veldevel.ocp.obops.cluster.param.StopObServerRequest;
import com.veldevel.ocp.obops.cluster.param.StopServerType;
import com.veldevel.ocp.obops.internal.cluster.helper.ClusterOperationHelper;
import com.veldevel.ocp.obops.internal.cluster.task.UpdateObClusterStatusTask;
import com.veldevel.ocp.obops.internal.cluster.task.UploadSSLFileToObServerTask;
import com.veldevel.ocp.obops.parameter.TenantParameterUtils;
import com.veldevel.ocp.obops.parameter.param.ObParameterParam;
import com.veldevel.ocp.obops.resource.ClusterResourceService;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ListUnitInput;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreOperationType;
import com.veldevel.ocp.service.bindcpucore.service.CpuCoreBindService;
import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.helper.JvmEnvServiceHelper;
import com.veldevel.ocp.service.ob.ObConstraints;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.obshell.ObShellManager;
import com.veldevel.ocp.service.task.business.StartNode;
import com.veldevel.ocp.service.task.business.WaitDagSuccessTask;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.business.cluster.CheckServerNetworkTask;
import com.veldevel.ocp.service.task.business.cluster.InstallBackupObsRpmTask;
import com.veldevel.ocp.service.task.business.cluster.InstallDepsTask;
import com.veldevel.ocp.service.task.business.cluster.InstallMixArchObRpmTask;
import com.veldevel.ocp.service.task.business.cluster.InstallObJvmLibsTask;
import com.veldevel.ocp.service.task.business.cluster.InstallPreCheckTask;
import com.veldevel.ocp.service.task.business.cluster.IoBenchTask;
import com.veldevel.ocp.service.task.business.cluster.MkdirForObTask;
import com.veldevel.ocp.service.task.business.cluster.PrepareCGroupEnvTask;
import com.veldevel.ocp.service.task.business.cluster.RecordObParameterTask;
import com.veldevel.ocp.service.task.business.cluster.RecoverObParameterTask;
import com.veldevel.ocp.service.task.business.cluster.RunIoCalibrationJobTask;
import com.veldevel.ocp.service.task.business.cluster.SetObClusterParametersTask;
import com.veldevel.ocp.service.task.business.cluster.StandaloneToDistributedBinaryReplacementTask;
import com.veldevel.ocp.service.task.business.cluster.SyncClusterInfoTask;
import com.veldevel.ocp.service.task.business.cluster.WaitClusterAccessibleTask;
import com.veldevel.ocp.service.task.business.host.DeleteOcsAgentServerTask;
import com.veldevel.ocp.service.task.business.host.ReserveHostTask;
import com.veldevel.ocp.service.task.business.host.StartObShellTask;
import com.veldevel.ocp.service.task.business.host.StopObShellTask;
import com.veldevel.ocp.service.task.business.host.UnReserveHostTask;
import com.veldevel.ocp.service.task.business.obagent.ActiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.ClearAgentConfigTask;
import com.veldevel.ocp.service.task.business.obagent.InactiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.server.AddObServerTask;
import com.veldevel.ocp.service.task.business.server.CleanObServerTask;
import com.veldevel.ocp.service.task.business.server.DeleteObServerInfoTask;
import com.veldevel.ocp.service.task.business.server.DeleteObServerTask;
import com.veldevel.ocp.service.task.business.server.FreezeObServerTask;
import com.veldevel.ocp.service.task.business.server.PersistObServerParamTask;
import com.veldevel.ocp.service.task.business.server.PrepareAddObServerTask;
import com.veldevel.ocp.service.task.business.server.PrepareDeleteObServerTask;
import com.veldevel.ocp.service.task.business.server.PrepareReinstallObServerTask;
import com.veldevel.ocp.service.task.business.server.PrepareRestartObServerTask;
import com.veldevel.ocp.service.task.business.server.PrepareStartObServerTask;
import com.veldevel.ocp.service.task.business.server.PrepareStopObServerProcessTask;
import com.veldevel.ocp.service.task.business.server.PrepareStopObServerServiceTask;
import com.veldevel.ocp.service.task.business.server.RestartObServerProcessTask;
import com.veldevel.ocp.service.task.business.server.RestartStandaloneToDistributedServerTask;
import com.veldevel.ocp.service.task.business.server.SetObServerProcessOomScoreAdjTask;
import com.veldevel.ocp.service.task.business.server.StartObServerProcessTask;
import com.veldevel.ocp.service.task.business.server.StartObServerProcessWithParamTask;
import com.veldevel.ocp.service.task.business.server.StartObServerServiceTask;
import com.veldevel.ocp.service.task.business.server.StopObServerProcessTask;
import com.veldevel.ocp.service.task.business.server.StopObServerServiceTask;
import com.veldevel.ocp.service.task.business.server.SubmitAddServerTask;
import com.veldevel.ocp.service.task.business.server.SubmitDeleteServerTask;
import com.veldevel.ocp.service.task.business.server.UpdateObServerStatusTask;
import com.veldevel.ocp.service.task.business.server.WaitObServerActiveTask;
import com.veldevel.ocp.service.task.business.server.WaitObServerDeleteTask;
import com.veldevel.ocp.service.task.business.server.WaitObServerInactiveTask;
import com.veldevel.ocp.service.task.business.tenant.SyncAllTenantInfoTask;
import com.veldevel.ocp.service.task.business.zone.UpdateObZoneStatusTask;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;

import jakarta.annotation.Resource;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service behind ServerOperationService; it holds no mutable state of its own, and each
 * public method returns the submitted TaskInstance rather than waiting for the work. Most public
 * methods are transactional with rollbackFor Exception, so a failure after statuses are marked,
 * including a checked exception, undoes the metadata writes made in that call. replaceServer has
 * no transaction and changes no status itself.
 */
@Service
public class ServerOperationServiceImpl implements ServerOperationService {

    /**
     * Tenants whose names start with this prefix are left out of the unit-count check that can
     * block deleting servers.
     */
    private static final String META_TENANT_NAME_PREFIX = "META$";
    @Autowired
    private PropertyManager propertyManager;
    @Resource
    private ClusterDaoManager clusterDaoManager;
    @Resource
    private TaskInstanceManager taskInstanceManager;
    @Resource
    private UserObOperatorFactory userObOperatorFactory;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private HostService hostService;
    @Autowired
    private SoftwarePackageService softwarePackageService;
    @Autowired
    private AuthenticationFacade authenticationFacade;
    @Autowired
    private ClusterResourceService clusterResourceService;
    /**
     * Appends bind or unbind CPU-core subtasks to the add, delete, start, restart and reinstall
     * templates.
     */
    @Autowired
    private CpuCoreBindService cpuCoreBindService;
    @Autowired
    private CpuCoreBindDaoManager cpuCoreBindDaoManager;
    @Autowired
    private OcpBuildInfo ocpBuildInfo;
    @Autowired
    private CredentialService credentialService;
    /**
     * Answers the all-servers-included questions whose results are passed as flags next to the
     * StopObShellTask and StartObShellTask nodes.
     */
    @Autowired
    private ObShellManager obShellManager;
    /**
     * Read only while building the add-server DAG; when the cluster has a JVM environment config,
     * its settings go into the context and an InstallObJvmLibsTask stage is added.
     */
    @Autowired
    private ObJvmEnvConfigRepository obJvmEnvConfigRepository;

    /**
     * Batch add across one or more zones, locked per cluster (key is the cluster id) so that two
     * batch adds on the same cluster cannot interleave. The cluster and each listed zone must be
     * RUNNING, and every parameter is normalised and validated before any status changes.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "ob-cluster-", key = "#clusterId")
    @Idempotent
    public TaskInstance addServer(Long clusterId, BatchAddServerRequest batchAddServerRequest) {
        // validate params
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        // An empty or null zone list fails Validate.notEmpty here, before any zone lookup or
        // status change.
        List<AddServerParam> paramList = batchAddServerRequest.getZones();
        Validate.notEmpty(paramList);
        // For each zone the missing package OS is filled in before validation. Later checks, the
        // standalone RPM check and the DAG context all read the filled value.
        paramList.forEach(param -> {
            ObZoneEntity zoneEntity = clusterDaoManager.nullSafeGetZone(clusterId, param.getZoneName());
            ClusterValidateUtils.validateZoneStatusEquals(zoneEntity, ObZoneStatus.RUNNING);
            fitAddServerParam(zoneEntity, param);
            validateAddServer(clusterEntity, zoneEntity, param);
        });
        // The read-only and RUNNING checks on the cluster come after the per-zone loop, so a bad
        // zone or host is reported first.
        ClusterValidateUtils.checkNotReadOnly(clusterEntity);
        ClusterValidateUtils.validateClusterStatusEquals(clusterEntity, ObClusterStatus.RUNNING);
        // Fails the request if no operator for the cluster can be obtained, while statuses are
        // still untouched.
        validateConnection(clusterId);
        // Only the first zone's package OS is passed to the standalone-to-distributed RPM check,
        // so a batch is checked against a single OS.
        ClusterOperationUtils.validStandaloneToDistributedRpmExists(clusterEntity,
                batchAddServerRequest.getZones().get(0).getPackageOperatingSystem());

        // change resource status and save server meta
        clusterDaoManager.updateCluster(clusterId, ObClusterStatus.OPERATING);
        // Each zone in the request is marked OPERATING. A zone named twice is simply updated
        // twice.
        paramList.forEach(param -> clusterDaoManager.updateZone(clusterId, param.getZoneName(), ObZoneStatus.OPERATING));
        // The existing server list is taken before the new rows are saved. It supplies the
        // running-server addresses, the existing-server addresses, and, for a standalone cluster,
        // the first existing server used as the conversion source.
        List<ObServerEntity> existServers = clusterEntity.getServers();
        // Saves one CREATING server row per host id, zone by zone, and flattens them into one
        // list. Their generated ids become SERVER_IDS and the task tags.
        List<ObServerEntity> newServers = paramList.stream()
            .map(param -> saveObServerToMeta(clusterId, param.getZoneName(), param.getServers()))
            .flatMap(Collection::stream).collect(Collectors.toList());

        return submitAddServerDag(clusterId, paramList, existServers, newServers);
    }

    /**
     * Single-zone add, locked per cluster and zone. For cluster 7 and zone z1 the lock key
     * evaluates to 7#z1, so adds to different zones of one cluster can run side by side. It
     * performs the same checks as the batch form, but finds the zone among the cluster's loaded
     * zones.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "ob-zone-", key = "#clusterId + '#' + #param.zoneName")
    public TaskInstance addServer(Long clusterId, AddServerParam param) {
        // validate params
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        // The zone must belong to the loaded cluster by exact name. Otherwise NotFoundException is
        // thrown with the zone name.
        Optional<ObZoneEntity> optional =
            clusterEntity.getZones().stream().filter(zone -> zone.getName().equals(param.getZoneName())).findFirst();
        if (!optional.isPresent()) {
            throw new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, ObZoneEntity.class, param.getZoneName());
        }
        ObZoneEntity zoneEntity = optional.get();
        ClusterValidateUtils.checkNotReadOnly(clusterEntity);
        ClusterValidateUtils.validateZoneStatusEquals(zoneEntity, ObZoneStatus.RUNNING);
        // Checks the RUNNING status of the cluster reached through the zone, which is the same
        // cluster loaded above.
        ClusterValidateUtils.validateClusterStatusEquals(zoneEntity.getCluster(), ObClusterStatus.RUNNING);
        // Unlike the batch form, this path does not call the standalone-to-distributed RPM check.
        fitAddServerParam(zoneEntity, param);
        validateAddServer(clusterEntity, zoneEntity, param);
        validateConnection(clusterId);

        // change resource status and save server meta
        clusterDaoManager.updateCluster(clusterId, ObClusterStatus.OPERATING);
        clusterDaoManager.updateZone(clusterId, zoneEntity.getName(), ObZoneStatus.OPERATING);
        List<ObServerEntity> existServers = clusterEntity.getServers();
        // New rows are saved against the zone entity already in hand, so no second zone lookup is
        // made.
        List<ObServerEntity> newServers = saveObServerToMeta(zoneEntity, param.getServers());

        // Wraps the single parameter in a list so the shared DAG builder handles one-zone and
        // many-zone adds alike.
        return submitAddServerDag(clusterId, Collections.singletonList(param), existServers, newServers);
    }

    /**
     * Resolves the zone by cluster id and name (nullSafeGetZone) and then saves one server row per
     * host id.
     */
    private List<ObServerEntity> saveObServerToMeta(Long clusterId, String zoneName, List<Long> hostIds) {
        ObZoneEntity zoneEntity = clusterDaoManager.nullSafeGetZone(clusterId, zoneName);
        return saveObServerToMeta(zoneEntity, hostIds);
    }

    /**
     * Keeps the order of hostIds in the returned list, one saved entity per id. Duplicate ids give
     * duplicate rows.
     */
    private List<ObServerEntity> saveObServerToMeta(ObZoneEntity zoneEntity, List<Long> hostIds) {
        return hostIds.stream()
            .map(hostId -> saveObServerEntity(zoneEntity, hostId))
            .collect(Collectors.toList());
    }

    /**
     * Builds the metadata row for a new server. The IP comes from the host's inner address. Ports,
     * install and run paths and the run user all come from the cluster attributes, so every new
     * server in a cluster shares them. It starts as CREATING without a root server and is returned
     * as saved, carrying its generated id.
     */
    ObServerEntity saveObServerEntity(ObZoneEntity zoneEntity, Long hostId) {
        Host host = hostService.findHost(hostId);
        ObServerEntity entity = new ObServerEntity();
        entity.setCreator(authenticationFacade.currentUserName());
        entity.setIp(host.getInnerIpAddress());
        ClusterAttributes attributes = ClusterAttributesHelper.getClusterAttributesFromObCluster(zoneEntity.getCluster());
        entity.setPort(attributes.getSvrPort());
        entity.setSqlPort(attributes.getSqlPort());
        entity.setInstallPath(attributes.getInstallPath());
        entity.setRunPath(attributes.getRunPath());
        entity.setRunUser(attributes.getOperatingSystemUser());
        entity.setCluster(zoneEntity.getCluster());
        entity.setZone(zoneEntity);
        entity.setHostId(hostId);
        entity.setWithRootserver(false);
        entity.setStatus(ObServerStatus.CREATING);
        return clusterDaoManager.save(entity);
    }


    /**
     * Builds and submits the add-server DAG. Fixed preparation steps (network check, host
     * reservation, pre-check) come first. Standalone clusters get conversion steps, then installs,
     * optional cgroup, SSL, IO bench and JVM-lib stages, process start, joining the cluster,
     * calibration, restart, agent and status updates, core binding and finally the cluster status
     * update.
     */
    @SuppressWarnings("checkstyle:MethodLength")
    private TaskInstance submitAddServerDag(Long clusterId, List<AddServerParam> paramList,
                                            List<ObServerEntity> existServers, List<ObServerEntity> newServers) {
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        Context context = new Context();
        // Only existing servers in RUNNING status go into EXISTS_RUNNING_SERVER_ADDRS. The merged
        // add-server context separately lists every existing server under EXISTS_SERVER_ADDRS.
        List<String> serverAddrs = existServers.stream()
            .filter(server -> server.getStatus() == ObServerStatus.RUNNING)
            .map(server -> IPUtils.serverName(server.getIp(), server.getPort().intValue()))
            .collect(Collectors.toList());
        context.putList(ContextKey.EXISTS_RUNNING_SERVER_ADDRS, serverAddrs);
        context.put(ContextKey.CLUSTER_ID, Long.toString(clusterId));
        context.put(ContextKey.OB_CLUSTER_ID, Long.toString(clusterEntity.getObClusterId()));
        context.put(ContextKey.CLUSTER_NAME, clusterEntity.getName());
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.OB_CLUSTER.name());
        context.put(ContextKey.SERVICE_NAME, ClusterOperationUtils.buildHostServiceName(clusterEntity.getName(), clusterEntity.getObClusterId()));
        context.put(ContextKey.SERVICE_VERSION, clusterEntity.getObVersion());
        // HOST_IDS is the concatenation of every zone's host ids, in request order.
        // buildAddServerContext puts the same list again when merged.
        List<String> allHostIds = paramList.stream()
            .flatMap(param -> param.getServers().stream())
            .map(String::valueOf)
            .collect(Collectors.toList());
        context.putList(ContextKey.HOST_IDS, allHostIds);
        // Merges the context from buildAddServerContext, which supplies zone names, RPM and
        // startup options, root-server IPs, SERVER_IDS and the sys password, into this context.
        context.merge(buildAddServerContext(clusterEntity, paramList, existServers, newServers));
        // The certificate group id goes into the context only when the cluster has one. The same
        // null check decides whether the SSL upload stage is added below.
        CertificateGroupEntity certificateGroup = clusterEntity.getCertificateGroup();
        if (certificateGroup != null) {
            context.put(ContextKey.CERTIFICATE_GROUP_ID, certificateGroup.getId());
        }
        TemplateBuilder templateBuilder = new TemplateBuilder();
        // Steps passed HOST_IDS or SERVER_IDS are each followed by a WaitNode before the next
        // stage is chained.
        templateBuilder.operationTaskName(ObOperationTaskType.ADD_OB_SERVER)
            .andThen(new PrepareAddObServerTask())
            .andThen(new CheckServerNetworkTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new ReserveHostTask())
            .andThen(new InstallPreCheckTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode());
        // Only STANDALONE clusters get the stop-shell, binary-replacement, restart and
        // wait-accessible steps, and they come before any new host is installed.
        // buildAddServerContext sets the matching standalone flags from the first existing server.
        if (ClusterMode.STANDALONE.equals(clusterEntity.getClusterMode())) {
            boolean standaloneWithAllServersIncluded =
                obShellManager.isStandaloneWithAllServersIncluded(clusterEntity.getId(), clusterEntity.getClusterMode());
            templateBuilder
                .andThen(new StopObShellTask(), standaloneWithAllServersIncluded)
                .andThen(new StandaloneToDistributedBinaryReplacementTask())
                .andThen(new RestartStandaloneToDistributedServerTask())
                .andThen(new WaitClusterAccessibleTask());
        }
        templateBuilder
            .andThen(new InstallDepsTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new InstallMixArchObRpmTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new MkdirForObTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode());

        // The backup OBS RPM stage is added only when the RPM context set by setBackupRpmContext
        // is not empty.
        if (!ClusterOperationUtils.isBackupRpmEmpty(context)) {
            templateBuilder.andThen(new InstallBackupObsRpmTask(), ContextKey.HOST_IDS)
                    .andThen(new WaitNode());
        }

        boolean ce = ClusterOperationHelper.isCe(clusterEntity);
        // The cgroup stage depends on the cluster version compared with the configured minimum
        // cgroup version.
        if (ObSdkUtils.enableCGroupEnvTask(clusterEntity.getObVersion(), propertyManager.getCGroupMinObVersion())) {
            templateBuilder.andThen(new PrepareCGroupEnvTask(), ContextKey.HOST_IDS).andThen(new WaitNode());
        }
        if (certificateGroup != null) {
            templateBuilder.andThen(new UploadSSLFileToObServerTask(), ContextKey.SERVER_IDS).andThen(new WaitNode());
        }
        boolean beforeOb4 = ObSdkUtils.versionBefore(clusterEntity.getObVersion(), "4.0.0.0");
        if (!ce && beforeOb4) {
            templateBuilder.andThen(new IoBenchTask(), ContextKey.HOST_IDS).andThen(new WaitNode());
        }
        // A JVM environment config writes its install settings into the context before the
        // InstallObJvmLibsTask stage that reads them is chained.
        Optional<ObJvmEnvConfigEntity> jvmEnvConfig = obJvmEnvConfigRepository.findByClusterId(clusterId);
        if (jvmEnvConfig.isPresent()) {
            JvmEnvServiceHelper.setJvmEnvServiceInstallTaskContext(jvmEnvConfig.get(),
                    clusterEntity.getObVersion(), context);
            templateBuilder
                    .andThen(new InstallObJvmLibsTask(), ContextKey.HOST_IDS).andThen(new WaitNode());
        }
        // The process start uses STARTUP_OPTION_STRING and the per-host zone keys from
        // buildAddServerContext. Joining the cluster and waiting for active status must precede
        // persisting parameters.
        templateBuilder
            .andThen(new StartObServerProcessWithParamTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new AddObServerTask(), ContextKey.SERVER_IDS)
            .andThen(new WaitObServerActiveTask())
            .andThen(new PersistObServerParamTask(), ContextKey.SERVER_IDS)
            .andThen(new WaitNode())
            ;

        if (!beforeOb4) {
            templateBuilder.andThen(new RunIoCalibrationJobTask(), ContextKey.SERVER_IDS).andThen(new WaitNode());
        }

        // A restart follows the parameter persist and optional calibration. It is followed by
        // another wait for active status, then agent activation, OOM score, and server, zone,
        // cluster and tenant sync steps.
        templateBuilder
            .andThen(new RestartObServerProcessTask(), ContextKey.HOST_IDS)
            .andThen(new WaitObServerActiveTask())
            .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new SetObServerProcessOomScoreAdjTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new UpdateObServerStatusTask(), ContextKey.SERVER_IDS)
            .andThen(new WaitNode())
            .andThen(new UpdateObZoneStatusTask(), ContextKey.ZONE_NAMES)
            .andThen(new SyncClusterInfoTask())
            .andThen(new SyncAllTenantInfoTask());

        // Core binding covers only the newly saved servers, and a null zone list is passed.
        List<Long> serverIdList = newServers.stream().map(ObServerEntity::getId).collect(Collectors.toList());
        cpuCoreBindService.appendObServerBindCoreSubTasks(clusterId, context, templateBuilder, null, serverIdList,
            BindCoreOperationType.BIND);

        // The flag passed with StartObShellTask comes from isCEWithAllServersIncluded.
        // UpdateObClusterStatusTask is the last node.
        templateBuilder
                .andThen(new StartObShellTask(), ContextKey.SERVER_IDS, obShellManager.isCEWithAllServersIncluded(clusterId))
                .andThen(new WaitNode())
                .andThen(new UpdateObClusterStatusTask());

        Template template = templateBuilder.build();
        // One OB_SERVER tag per new server id, so the task instance can be found from each added
        // server.
        List<TaskTag> tags = newServers.stream().map(ObServerEntity::getId)
            .map(serverId -> TaskTag.builder().objectType(TaskObjectType.OB_SERVER).objectId(serverId).build())
            .collect(Collectors.toList());
        return taskInstanceManager.submitManualTask(template, context, tags);
    }

    /**
     * Only an empty OS is filled in, by the zone's package OS or, when that is empty too, by
     * "el7". The parameter object is changed in place. For example, a request without an OS in a
     * zone recorded as el8 becomes el8.
     */
    private void fitAddServerParam(ObZoneEntity zoneEntity, AddServerParam param) {
        if (StringUtils.isEmpty(param.getPackageOperatingSystem())) {
            param.setPackageOperatingSystem(StringUtils.isEmpty(zoneEntity.getPackageOperatingSystem()) ? "el7" : zoneEntity.getPackageOperatingSystem());
        }
    }

    /**
     * Runs every host-independent and per-host check before any metadata is written: the OS
     * matches the zone, the RPM exists, each host passes the IDC, availability and architecture
     * checks, all hosts are in the cluster's VPC, the run user exists on them, and AVX2 is
     * supported for the cluster version.
     */
    private void validateAddServer(ObClusterEntity clusterEntity, ObZoneEntity zoneEntity, AddServerParam param) {
        validatePackageOperatingSystem(zoneEntity, param.getPackageOperatingSystem());
        validateRpm(zoneEntity, param.getPackageOperatingSystem());
        param.getServers().forEach(hostId -> validateHost(hostId, zoneEntity.getIdcId(), zoneEntity.getArchitecture()));
        VpcHostUtils.validateHostsAllInVpc(zoneEntity.getCluster().getVpc().getId(), param.getServers());
        // The run user is the cluster's operating-system user from its attributes, and
        // saveObServerEntity stores the same value.
        String runUser = ClusterAttributesHelper.getClusterAttributesFromObCluster(clusterEntity).getOperatingSystemUser();
        hostService.validateUserExistsOnHosts(param.getServers(), runUser);
        List<Long> hostIds = param.getServers().stream().toList();
        ClusterOperationHelper.validateHostsSupportAvx2(clusterEntity.getObVersion(), hostIds);

    }

    /**
     * When the zone records a package OS, the request must match it ignoring case. Zone el8
     * accepts EL8 and rejects el7. A zone without an OS accepts any value that passes the general
     * OS validation that follows.
     */
    private void validatePackageOperatingSystem(ObZoneEntity zoneEntity, String packageOperatingSystem) {
        if (StringUtils.isNotEmpty(zoneEntity.getPackageOperatingSystem())) {
            ExceptionUtils.require(zoneEntity.getPackageOperatingSystem().equalsIgnoreCase(packageOperatingSystem),
                    ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    "package operating system doesn't match with zone package operating system");
        }
        ClusterOperationUtils.validatePackageOperatingSystem(packageOperatingSystem);
    }

    /**
     * The IDC match is enforced only when the zone has an IDC id and single-IDC-per-zone is
     * enabled in properties. A zone without an architecture accepts any host architecture.
     * Otherwise the host's architecture must equal the zone's exactly.
     */
    private void validateHost(Long hostId, Long idcId, String zoneArch) {
        Host host = hostService.findHost(hostId);
        if (idcId != null && propertyManager.isSingleIdcForZoneEnabled()) {
            ExceptionUtils.illegalArgs(Objects.equals(idcId, host.getIdcId()),
                    ErrorCodes.COMPUTE_HOST_IDC_NOT_MATCH_ZONE, host.getInnerIpAddress());
        }
        ObConstraints.checkHostAvailableForOb(host);
        ExceptionUtils.illegalArgs(StringUtils.isEmpty(zoneArch) || StringUtils.equals(zoneArch, host.getArchitecture()),
            ErrorCodes.OB_CLUSTER_HOST_ARCH_NOT_MATCH, host.getInnerIpAddress());

    }

    /**
     * Batch delete, locked on the cluster id plus the joined server ids. Each server must be in a
     * deletable status inside a RUNNING zone and cluster, and each zone must keep enough servers
     * for the tenant units placed in it.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "ob-server-", key = "#clusterId + '#' + #join('-', #param.serverIds)")
    @Idempotent
    public TaskInstance deleteServer(Long clusterId, BatchDeleteObServerRequest param) {
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);

        // Each id is looked up within this cluster, and the entity order follows the request.
        List<ObServerEntity> entityList = param.getServerIds().stream()
            .map(serverId -> clusterDaoManager.findObServerEntity(clusterId, serverId))
            .collect(Collectors.toList());

        ClusterValidateUtils.checkNotReadOnly(clusterEntity);
        validateStatusForDelete(entityList);

        ResourceOperator operator = userObOperatorFactory.createResourceOperator(clusterId);
        // Servers are grouped by zone name, so the remaining-server count is computed per zone
        // against that zone's units.
        Map<String, List<ObServerEntity>> zoneServerMap = entityList.stream().collect(Collectors.groupingBy(entity -> entity.getZone().getName()));
        zoneServerMap.keySet().forEach(zone -> {
            ObZoneEntity zoneEntity = clusterDaoManager.nullSafeGetZone(clusterId, zone);
            List<ObServerEntity> serverList = zoneServerMap.get(zone);
            checkServerCanBeDeleted(operator, zoneEntity, serverList);
        });

        // Statuses change only after every zone passes. With the transaction, a failing zone
        // leaves all servers unmarked.
        entityList.forEach(entity -> prepareStatus(entity, ObServerStatus.DELETING));
        // An empty skip list means host-side steps run for every deleted host.
        return submitDeleteServerDag(clusterEntity, entityList, Collections.emptyList());
    }

    /**
     * Single-server delete. It differs from the batch form in using the server's own zone and in
     * honouring skipHostOperation.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "ob-server-", key = "#clusterId + '#' + #request.serverId")
    @Idempotent
    public TaskInstance deleteServer(Long clusterId, DeleteObServerRequest request) {
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        ObServerEntity serverEntity = clusterDaoManager.findObServerEntity(clusterId, request.getServerId());

        ClusterValidateUtils.checkNotReadOnly(clusterEntity);
        validateStatusForDelete(Collections.singletonList(serverEntity));

        ResourceOperator operator = userObOperatorFactory.createResourceOperator(clusterId);
        checkServerCanBeDeleted(operator, serverEntity.getZone(),
                Collections.singletonList(serverEntity));

        prepareStatus(serverEntity, ObServerStatus.DELETING);
        // When skipHostOperation is set, this server's host id is passed on as
        // SKIP_OPERATION_HOST_IDS in the delete context.
        List<ObServerEntity> skipHostOperationServers =
            request.isSkipHostOperation() ? Collections.singletonList(serverEntity) : Collections.emptyList();
        return submitDeleteServerDag(clusterEntity, Collections.singletonList(serverEntity), skipHostOperationServers);
    }

    /**
     * DELETED is among the accepted statuses, so a server already marked deleted can be submitted
     * again. The zone and cluster must still be RUNNING.
     */
    private void validateStatusForDelete(List<ObServerEntity> entities) {
        entities.forEach(server -> validateStatus(server,
                Arrays.asList(ObServerStatus.RUNNING, ObServerStatus.UNAVAILABLE,
                        ObServerStatus.SERVICE_STOPPED, ObServerStatus.PROCESS_STOPPED, ObServerStatus.DELETED)));
    }

    /**
     * Refuses the delete when some tenant has more units in the zone than servers would remain.
     * With 3 servers in the zone and 2 being deleted, 1 remains. A tenant with 2 units in that
     * zone gives 2 > 1 and is reported, unless its name starts with the meta prefix. Units without
     * a tenant name are ignored.
     */
    private void checkServerCanBeDeleted(ResourceOperator operator, ObZoneEntity zoneEntity, List<ObServerEntity> targetServerList) {
        int remainServerNum = zoneEntity.getServers().size() - targetServerList.size();
        List<ObUnit> unitList = operator.listUnitByZone(zoneEntity.getName());
        List<String> tenantList = unitList.stream().filter(unit -> unit.getTenantName() != null)
            .collect(Collectors.groupingBy(ObUnit::getTenantName, Collectors.counting()))
            .entrySet().stream()
            .filter(tenantEntry -> tenantEntry.getValue() > remainServerNum)
            .map(Map.Entry::getKey)
            .filter(tenantName -> tenantName != null && !tenantName.startsWith(META_TENANT_NAME_PREFIX))
            .distinct()
            .collect(Collectors.toList());
        // The error carries every offending tenant name and the zone name, so all blockers are
        // reported at once.
        if (CollectionUtils.isNotEmpty(tenantList)) {
            throw new UnexpectedException(ErrorCodes.OB_SERVER_REMAIN_NUM_LESS_THAN_UNIT_NUM, tenantList, zoneEntity.getName());
        }
    }

    /**
     * Builds and submits the delete DAG. Preparation and core unbinding come first. Then come the
     * conditional shell stop, the delete and its wait, agent and host cleanup, host release,
     * metadata removal, and zone, cluster-info and cluster status updates.
     */
    @SuppressWarnings("checkstyle:MethodLength")
    private TaskInstance submitDeleteServerDag(ObClusterEntity clusterEntity, List<ObServerEntity> serverEntities,
                                               List<ObServerEntity> skipHostOperationServers) {
        // Zone names are de-duplicated because several deleted servers can share a zone, while
        // host and server ids keep one entry per server.
        List<String> zoneNames = serverEntities.stream().map(ObServerEntity::getZone).map(ObZoneEntity::getName).distinct().collect(Collectors.toList());
        List<String> hostIds = serverEntities.stream().map(ObServerEntity::getHostId).map(String::valueOf).collect(Collectors.toList());
        List<String> serverIds = serverEntities.stream().map(ObServerEntity::getId).map(String::valueOf).collect(Collectors.toList());
        List<String> skipOperationHostIds = skipHostOperationServers.stream()
            .map(ObServerEntity::getHostId).map(String::valueOf).collect(Collectors.toList());
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, Long.toString(clusterEntity.getId()));
        context.put(ContextKey.CLUSTER_NAME, clusterEntity.getName());
        context.putList(ContextKey.ZONE_NAMES, zoneNames);
        context.putList(ContextKey.HOST_IDS, hostIds);
        context.putList(ContextKey.SERVER_IDS, serverIds);
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.OB_CLUSTER.name());
        context.put(ContextKey.SERVICE_NAME, ClusterOperationUtils.buildHostServiceName(clusterEntity.getName(), clusterEntity.getObClusterId()));
        context.put(ContextKey.SERVICE_VERSION, clusterEntity.getObVersion());
        // The former server status is taken from the first entity only, while zone and cluster
        // statuses, former and target, are fixed at RUNNING.
        context.put(ContextKey.FORMER_SERVER_STATUS, serverEntities.get(0).getStatus().toString());
        context.put(ContextKey.FORMER_ZONE_STATUS, ObZoneStatus.RUNNING.toString());
        context.put(ContextKey.FORMER_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_ZONE_STATUS, ObZoneStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        ClusterAttributesHelper.putAttributesInContext(context, clusterEntity.getAttributesJson(), clusterEntity.getClusterMode());
        context.putList(ContextKey.SKIP_OPERATION_HOST_IDS, skipOperationHostIds);

        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.operationTaskName(ObOperationTaskType.DELETE_OB_SERVER)
                .andThen(new StartNode())
                .andThen(new PrepareDeleteObServerTask(), ContextKey.SERVER_IDS)
                .andThen(new WaitNode());
        // Unbind subtasks are added right after preparation, before the server is removed from the
        // cluster.
        List<Long> serverIdList = serverEntities.stream().map(ObServerEntity::getId).collect(Collectors.toList());
        cpuCoreBindService.appendObServerBindCoreSubTasks(clusterEntity.getId(), context, templateBuilder, null,
                serverIdList, BindCoreOperationType.UNBIND);
        // The same all-servers-included flag accompanies both the StopObShellTask and the
        // DeleteOcsAgentServerTask nodes.
        boolean isCEWithAllServersIncluded = obShellManager.isCEWithAllServersIncluded(clusterEntity.getId());
        Template template = templateBuilder
                .andThen(new StopObShellTask(), ContextKey.SERVER_IDS, isCEWithAllServersIncluded)
                .andThen(new WaitNode())
                .andThen(new DeleteObServerTask(), ContextKey.SERVER_IDS)
            .andThen(new WaitObServerDeleteTask())
                .andThen(new DeleteOcsAgentServerTask(), ContextKey.SERVER_IDS, isCEWithAllServersIncluded)
            .andThen(new WaitNode())
            .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new CleanObServerTask(), ContextKey.HOST_IDS)
            .andThen(new UnReserveHostTask())
            .andThen(new ClearAgentConfigTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new DeleteObServerInfoTask(), ContextKey.SERVER_IDS)
            .andThen(new WaitNode())
            .andThen(new UpdateObZoneStatusTask(), ContextKey.ZONE_NAMES)
            .andThen(new SyncClusterInfoTask())
                .andThen(new UpdateObClusterStatusTask())
            .build();

        // One OB_SERVER tag per deleted server, matching the add DAG's tagging.
        List<TaskTag> tags = serverEntities.stream().map(ObServerEntity::getId)
            .map(serverId -> TaskTag.builder().objectType(TaskObjectType.OB_SERVER).objectId(serverId).build())
            .collect(Collectors.toList());
        return taskInstanceManager.submitManualTask(template, context, tags);
    }

    /**
     * Replaces a server with a new host by submitting a parent DAG that runs an add and then a
     * delete, each as its own DAG awaited in turn. The lock is per cluster and server id. No
     * status is marked here and no transaction is declared, so the child DAGs handle status
     * changes.
     */
    @Override
    @DistributedLock(name = "ob-server-",
        key = "#clusterId + '#' + #serverId")
    public TaskInstance replaceServer(Long clusterId, Long serverId, ReplaceServerParam param) {
        ObServerEntity serverEntity = clusterDaoManager.findObServerEntity(clusterId, serverId);
        ClusterValidateUtils.checkNotReadOnly(serverEntity.getCluster());
        // Unlike delete, DELETED is not accepted, and the zone and cluster must be RUNNING.
        validateStatus(serverEntity,
                Arrays.asList(ObServerStatus.RUNNING, ObServerStatus.UNAVAILABLE,
                    ObServerStatus.SERVICE_STOPPED, ObServerStatus.PROCESS_STOPPED));
        // Fills in a blank OS before validation, so the OS and RPM checks see the final value.
        fitReplaceServerParam(param, serverEntity);
        validateReplaceServer(serverEntity, param.getHostId(), param.getPackageOperatingSystem());
        validateConnection(clusterId);

        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, Long.toString(clusterId));
        context.put(ContextKey.ZONE_NAME, serverEntity.getZone().getName());
        context.put(ContextKey.SERVER_ID, Long.toString(serverId));
        context.put(ContextKey.HOST_ID, Long.toString(param.getHostId()));
        context.put(ContextKey.OPERATING_SYSTEM, param.getPackageOperatingSystem());
        // With skipHostOperation, the old server's host, not the new one, goes into
        // SKIP_OPERATION_HOST_IDS for the later delete.
        if (param.isSkipHostOperation()) {
            Long skipOperationHostId = serverEntity.getHostId();
            context.putList(ContextKey.SKIP_OPERATION_HOST_IDS, Collections.singletonList(String.valueOf(skipOperationHostId)));
        }

        // The startup options for the new server combine the cluster's stored parameters with the
        // request's, plus the overselling limit when it applies.
        ObStartupParameters startupParameters = getServerStartupParameters(serverEntity.getCluster(), param);
        context.put(ContextKey.STARTUP_OPTION_STRING, startupParameters.toContextString());

        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        ClusterAttributesHelper.putAttributesInContext(context, obClusterEntity.getAttributesJson(), obClusterEntity.getClusterMode());
        context.put(ContextKey.PRIMARY_ROOT_SYS_PASSWORD, credentialService.acquireObPassword(obClusterEntity.getName(), "sys", TenantMode.MYSQL.getSuperUser()));


        TemplateBuilder templateBuilder = new TemplateBuilder();
        // Add comes before delete, and each submit is followed by a wait for that DAG's success,
        // so the old server is removed only after the new one has been added.
        Template template = templateBuilder.operationTaskName(ObOperationTaskType.REPLACE_OB_SERVER)
            .addNode(new SubmitAddServerTask()).andThen(new WaitDagSuccessTask())
            .andThen(new SubmitDeleteServerTask()).andThen(new WaitDagSuccessTask())
            .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Uses isBlank, unlike the add path's isEmpty, so a whitespace-only OS is also replaced by the
     * zone's OS or "el7".
     */
    private void fitReplaceServerParam(ReplaceServerParam param, ObServerEntity serverEntity) {
        if (StringUtils.isBlank(param.getPackageOperatingSystem())) {
            param.setPackageOperatingSystem(StringUtils.isEmpty(serverEntity.getZone().getPackageOperatingSystem()) ? "el7" : serverEntity.getZone().getPackageOperatingSystem());
        }
    }

    /**
     * Applies the add-server checks to the single new host. The run user comes from the existing
     * server's record rather than from the cluster attributes.
     */
    private void validateReplaceServer(ObServerEntity serverEntity, Long hostId, String packageOperatingSystem) {
        validatePackageOperatingSystem(serverEntity.getZone(), packageOperatingSystem);
        validateRpm(serverEntity.getZone(), packageOperatingSystem);
        validateHost(hostId, serverEntity.getZone().getIdcId(), serverEntity.getZone().getArchitecture());
        VpcHostUtils.validateHostsAllInVpc(serverEntity.getCluster().getVpc().getId(),
            Collections.singletonList(hostId));

        hostService.validateUserExistsOnHosts(Collections.singletonList(hostId), serverEntity.getRunUser());
        ClusterOperationHelper.validateHostsSupportAvx2(serverEntity.getCluster().getObVersion(), Collections.singletonList(hostId));
    }

    /**
     * Starts a stopped or unavailable server, locked per cluster and server. It marks the server
     * STARTING and submits a DAG that optionally prepares cgroups, starts the process, waits for
     * it to be active, and restores agent, service and statuses before binding cores and updating
     * the cluster.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "ob-server-", key = "#clusterId + '#' + #request.serverId")
    @Idempotent
    public TaskInstance startServer(Long clusterId, StartObServerRequest request) {
        ObServerEntity entity = clusterDaoManager.findObServerEntity(clusterId, request.getServerId());
        // Only PROCESS_STOPPED, SERVICE_STOPPED and UNAVAILABLE may be started. A RUNNING server
        // is rejected, and zone and cluster must be RUNNING.
        validateStatus(entity, Arrays.asList(ObServerStatus.PROCESS_STOPPED, ObServerStatus.SERVICE_STOPPED, ObServerStatus.UNAVAILABLE));
        validateConnection(clusterId);
        prepareStatus(entity, ObServerStatus.STARTING);

        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, String.valueOf(clusterId));
        context.put(ContextKey.SERVER_ID, String.valueOf(request.getServerId()));
        context.put(ContextKey.HOST_ID, entity.getHostId());
        context.put(ContextKey.ZONE_NAME, entity.getZone().getName());
        context.putList(ContextKey.SERVER_IDS, Collections.singletonList(String.valueOf(request.getServerId())));
        // SERVICE_TYPE uses getValue here, whereas the other flows use name().
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.OB_CLUSTER.getValue());
        context.put(ContextKey.SERVICE_NAME, ClusterOperationUtils.buildHostServiceName(entity.getCluster()));
        context.put(ContextKey.CLUSTER_NAME, entity.getCluster().getName());
        context.put(ContextKey.FORMER_ZONE_STATUS, ObZoneStatus.RUNNING.toString());
        context.put(ContextKey.FORMER_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_ZONE_STATUS, ObZoneStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.SERVICE_VERSION, entity.getCluster().getObVersion());
        context.put(ContextKey.PRIMARY_ROOT_SYS_PASSWORD, credentialService.acquireObPassword(entity.getCluster().getName(), "sys", TenantMode.MYSQL.getSuperUser()));

        ClusterAttributesHelper.putAttributesInContext(context, entity.getCluster().getAttributesJson(),
                entity.getCluster().getClusterMode());
        // Sets the library-path context from the cluster version and id for the process start.
        JvmEnvServiceHelper.setLdLibraryPathContext(context, entity.getCluster().getObVersion(), clusterId);
        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.operationTaskName(ObOperationTaskType.START_OB_SERVER)
            .addNode(new PrepareStartObServerTask());

        // Chained before the process start, so the cgroup environment exists when the process
        // comes up.
        if (ObSdkUtils.enableCGroupEnvTask(entity.getCluster().getObVersion(), propertyManager.getCGroupMinObVersion())) {
            templateBuilder.andThen(new PrepareCGroupEnvTask());
        }

        templateBuilder.andThen(new StartObServerProcessTask())
            .andThen(new WaitObServerActiveTask())
            .andThen(new ActiveAgentModuleTask())
            .andThen(new StartObServerServiceTask())
            .andThen(new SetObServerProcessOomScoreAdjTask())
            .andThen(new UpdateObServerStatusTask())
            .andThen(new UpdateObZoneStatusTask())
            .andThen(new SyncClusterInfoTask());

        // Binds cores for this server's zone and id after the status sync nodes.
        cpuCoreBindService.appendObServerBindCoreSubTasks(clusterId, context, templateBuilder,
            Collections.singletonList(entity.getZone().getName()), Collections.singletonList(request.getServerId()),
            BindCoreOperationType.BIND);

        Template template = templateBuilder.andThen(new StartObShellTask(), obShellManager.isCEWithAllServersIncluded(clusterId))
                .andThen(new UpdateObClusterStatusTask()).build();

        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Stops either the service or the whole process, locked per cluster and server. The stop type
     * chooses both the allowed starting statuses and the task chain.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "ob-server-", key = "#clusterId + '#' + #serverId")
    @Idempotent
    public TaskInstance stopServer(Long clusterId, Long serverId, StopObServerRequest param) {
        ObServerEntity entity = clusterDaoManager.findObServerEntity(clusterId, serverId);
        // A service stop needs RUNNING or UNAVAILABLE. A process stop also accepts a server whose
        // service is stopping or already stopped.
        if (param.getType() == StopServerType.STOP_SERVICE) {
            validateStatus(entity, Arrays.asList(ObServerStatus.RUNNING, ObServerStatus.UNAVAILABLE));
        } else {
            validateStatus(entity, Arrays.asList(ObServerStatus.RUNNING, ObServerStatus.UNAVAILABLE,
                ObServerStatus.SERVICE_STOPPING, ObServerStatus.SERVICE_STOPPED));
        }
        validateConnection(clusterId);

        // Any type other than STOP_SERVICE is treated as a process stop and marked
        // PROCESS_STOPPING.
        ObServerStatus status = param.getType() == StopServerType.STOP_SERVICE ?
            ObServerStatus.SERVICE_STOPPING : ObServerStatus.PROCESS_STOPPING;
        prepareStatus(entity, status);

        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, String.valueOf(clusterId));
        context.put(ContextKey.SERVER_ID, String.valueOf(serverId));
        context.put(ContextKey.HOST_ID, entity.getHostId());
        context.put(ContextKey.ZONE_NAME, entity.getZone().getName());
        context.putList(ContextKey.SERVER_IDS, Collections.singletonList(String.valueOf(serverId)));
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.OB_CLUSTER.name());
        context.put(ContextKey.SERVICE_NAME, ClusterOperationUtils.buildHostServiceName(entity.getCluster()));
        // The former zone and cluster statuses are read from the loaded entities, whereas the
        // other operations record RUNNING as a constant.
        context.put(ContextKey.FORMER_ZONE_STATUS, entity.getZone().getStatus().toString());
        context.put(ContextKey.FORMER_CLUSTER_STATUS, entity.getCluster().getStatus().toString());
        context.put(ContextKey.TARGET_ZONE_STATUS, ObZoneStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.PRIMARY_ROOT_SYS_PASSWORD, credentialService.acquireObPassword(entity.getZone().getCluster().getName(), "sys", TenantMode.MYSQL.getSuperUser()));

        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.operationTaskName(ObOperationTaskType.STOP_OB_SERVER);
        // A service stop chains only the preparation and service-stop tasks. A process stop adds
        // the conditional freeze, agent deactivation, process stop and a wait for the server to
        // become inactive.
        if (param.getType() == StopServerType.STOP_SERVICE) {
            templateBuilder.andThen(new PrepareStopObServerServiceTask())
                .andThen(new StopObServerServiceTask());
        } else {
            templateBuilder
                .andThen(new PrepareStopObServerProcessTask())
                .andThen(new FreezeObServerTask(), param.getFreezeServer().booleanValue())
                .andThen(new InactiveAgentModuleTask())
                .andThen(new StopObServerProcessTask())
                .andThen(new WaitObServerInactiveTask());
        }

        // The shell stop and the status and sync updates close both variants in the same order.
        Template template = templateBuilder.andThen(new StopObShellTask(), obShellManager.isCEWithAllServersIncluded(clusterId))
                .andThen(new UpdateObServerStatusTask())
                .andThen(new UpdateObZoneStatusTask())
                .andThen(new SyncClusterInfoTask())
                .andThen(new UpdateObClusterStatusTask())
                .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Restarts one server, locked per cluster and server. The cluster may be RUNNING or
     * UNAVAILABLE. Without force, it also requires more than one server in the cluster, a RUNNING
     * zone and a reachable cluster, and it stops the service before the process.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "ob-server-", key = "#clusterId + '#' + #serverId")
    public TaskInstance restartServer(Long clusterId, Long serverId, RestartServerParam param) {
        ObServerEntity entity = clusterDaoManager.findObServerEntity(clusterId, serverId);

        // Server and cluster statuses are checked directly rather than through validateStatus, so
        // with force the zone status is not checked at all.
        ClusterValidateUtils.validateServerStatusIn(entity, Arrays.asList(ObServerStatus.RUNNING, ObServerStatus.UNAVAILABLE,
            ObServerStatus.SERVICE_STOPPED));
        ObClusterEntity cluster = entity.getCluster();
        ClusterValidateUtils.validateClusterStatusIn(cluster, Arrays.asList(ObClusterStatus.RUNNING, ObClusterStatus.UNAVAILABLE));
        // Without force, a cluster with a single server is refused, since restarting it would
        // leave no server up.
        if (!param.getForce()) {
            int size = cluster.getServers().size();
            ExceptionUtils.require(size > 1, ErrorCodes.OB_SERVER_SINGLE_SERVER_STOP_NOT_ALLOWED);
            ClusterValidateUtils.validateZoneStatusEquals(entity.getZone(), ObZoneStatus.RUNNING);
            validateConnection(clusterId);
        }

        prepareStatus(entity, ObServerStatus.RESTARTING);

        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, String.valueOf(clusterId));
        context.put(ContextKey.SERVER_ID, String.valueOf(serverId));
        context.put(ContextKey.HOST_ID, entity.getHostId());
        context.put(ContextKey.ZONE_NAME, entity.getZone().getName());
        context.putList(ContextKey.SERVER_IDS, Collections.singletonList(String.valueOf(serverId)));
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.OB_CLUSTER.name());
        context.put(ContextKey.SERVICE_NAME, ClusterOperationUtils.buildHostServiceName(cluster));
        context.put(ContextKey.CLUSTER_NAME, cluster.getName());
        context.put(ContextKey.FORMER_ZONE_STATUS, ObZoneStatus.RUNNING.toString());
        context.put(ContextKey.FORMER_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_ZONE_STATUS, ObZoneStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.PRIMARY_ROOT_SYS_PASSWORD, credentialService.acquireObPassword(cluster.getName(), "sys", TenantMode.MYSQL.getSuperUser()));

        ClusterAttributesHelper.putAttributesInContext(context, entity.getCluster().getAttributesJson(),
                entity.getCluster().getClusterMode());
        JvmEnvServiceHelper.setLdLibraryPathContext(context, entity.getCluster().getObVersion(), clusterId);
        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.operationTaskName(ObOperationTaskType.RESTART_OB_SERVER)
            .andThen(new PrepareRestartObServerTask());

        // Only a non-forced restart stops the service gracefully before the freeze and process
        // stop.
        if (!param.getForce()) {
            templateBuilder.andThen(new StopObServerServiceTask());
        }

        templateBuilder
            .andThen(new FreezeObServerTask(), param.getFreezeServer().booleanValue())
            .andThen(new InactiveAgentModuleTask())
            .andThen(new StopObServerProcessTask())
            .andThen(new StartObServerProcessTask());

        // When cgroups apply, the attributes are put into the context again and OB_VERSION is
        // added. PrepareCGroupEnvTask is chained after the process start here, unlike in
        // startServer.
        if (ObSdkUtils.enableCGroupEnvTask(cluster.getObVersion(), propertyManager.getCGroupMinObVersion())) {
            ClusterAttributesHelper.putAttributesInContext(context, cluster.getAttributesJson(), cluster.getClusterMode());
            context.put(ContextKey.OB_VERSION, cluster.getObVersion());
            templateBuilder.andThen(new PrepareCGroupEnvTask());
        }

        // After the process is back, the same recovery tail as startServer follows: wait active,
        // agent, service, OOM score, statuses and sync.
        templateBuilder
            .andThen(new WaitObServerActiveTask())
            .andThen(new ActiveAgentModuleTask())
            .andThen(new StartObServerServiceTask())
            .andThen(new SetObServerProcessOomScoreAdjTask())
            .andThen(new UpdateObServerStatusTask())
            .andThen(new UpdateObZoneStatusTask())
            .andThen(new SyncClusterInfoTask());

        cpuCoreBindService.appendObServerBindCoreSubTasks(clusterId, context, templateBuilder,
                Collections.singletonList(entity.getZone().getName()), Collections.singletonList(serverId),
                BindCoreOperationType.BIND);

        Template template = templateBuilder.andThen(new StartObShellTask(),
                obShellManager.isCEWithAllServersIncluded(clusterId))
                .andThen(new UpdateObClusterStatusTask()).build();

        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Rebuilds a server on its own host, locked per cluster and server. The server is stopped and
     * deleted from the cluster while a short offline timeout is in force. The original parameters
     * are then recovered, the host is cleaned and reinstalled, and the server is re-added through
     * the same add-server context that a fresh add uses.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "ob-server-", key = "#clusterId + '#' + #serverId")
    public TaskInstance reinstallServer(Long clusterId, Long serverId, ReinstallServerParam param) {
        ObServerEntity entity = clusterDaoManager.findObServerEntity(clusterId, serverId);
        ClusterValidateUtils.validateServerStatusIn(entity,
            Arrays.asList(ObServerStatus.RUNNING, ObServerStatus.UNAVAILABLE,
                ObServerStatus.SERVICE_STOPPED, ObServerStatus.PROCESS_STOPPED));
        // A given OS is validated as is. A blank one falls back to the zone's OS or "el7", without
        // the zone-match check that add and replace perform.
        String packageOperatingSystem = param.getPackageOperatingSystem();
        if (StringUtils.isNotBlank(packageOperatingSystem)) {
            ClusterOperationUtils.validatePackageOperatingSystem(packageOperatingSystem);
        } else {
            packageOperatingSystem = StringUtils.isEmpty(entity.getZone().getPackageOperatingSystem()) ? "el7" : entity.getZone().getPackageOperatingSystem();
        }

        // Blocks reinstalling the last server of a zone that still holds tenant units on its IP.
        validateServerUnit(entity);
        validateConnection(clusterId);
        prepareStatus(entity, ObServerStatus.REINSTALLING);

        Context context = new Context();

        context.put(ContextKey.CLUSTER_ID, clusterId);
        context.put(ContextKey.CLUSTER_NAME, entity.getCluster().getName());
        context.put(ContextKey.OB_CLUSTER_ID, entity.getCluster().getObClusterId());
        context.put(ContextKey.OB_VERSION, entity.getCluster().getObVersion());
        context.put(ContextKey.ZONE_NAME, entity.getZone().getName());
        context.put(ContextKey.SERVER_ID, serverId);
        context.put(ContextKey.HOST_ID, entity.getHostId());
        // HOST_IDS holds only this server's host, so the install-stage tasks reuse the add-path
        // keys for one host.
        context.putList(ContextKey.HOST_IDS, Collections.singletonList(String.valueOf(entity.getHostId())));
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.OB_CLUSTER.name());
        context.put(ContextKey.SERVICE_NAME, ClusterOperationUtils.buildHostServiceName(entity.getCluster()));
        context.put(ContextKey.FORMER_SERVER_STATUS, entity.getStatus().toString());
        context.put(ContextKey.FORMER_ZONE_STATUS, ObZoneStatus.RUNNING.toString());
        context.put(ContextKey.FORMER_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_ZONE_STATUS, ObZoneStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.PRIMARY_ROOT_SYS_PASSWORD, credentialService.acquireObPassword(entity.getCluster().getName(), "sys", TenantMode.MYSQL.getSuperUser()));
        CertificateGroupEntity certificateGroup = entity.getCluster().getCertificateGroup();
        if (certificateGroup != null) {
            context.put(ContextKey.CERTIFICATE_GROUP_ID, certificateGroup.getId());
        }

        String finalPackageOperatingSystem = packageOperatingSystem;
        // An AddServerParam is built from the server itself (zone, own host, chosen OS), so
        // buildAddServerContext can prepare RPM, startup and zone keys exactly as for an add. No
        // startup parameters are set on it.
        AddServerParam addServerParam = Standard.apply(new AddServerParam(), it -> {
            it.setZoneName(entity.getZone().getName());
            it.setServers(Collections.singletonList(entity.getHostId()));
            it.setPackageOperatingSystem(finalPackageOperatingSystem);
        });

        // The server being reinstalled is excluded from the existing servers and passed as the
        // only new server, so SERVER_IDS holds just its id.
        List<ObServerEntity> existServers = entity.getCluster().getServers().stream()
            .filter(server -> !Objects.equals(server.getId(), entity.getId())).collect(Collectors.toList());
        context.merge(buildAddServerContext(entity.getCluster(), Collections.singletonList(addServerParam),
            existServers, Collections.singletonList(entity)));
        // WATCHED_SCENARIO is set to DELETE_SERVER for the reinstall.
        context.put(ContextKey.WATCHED_SCENARIO, WatchedScenario.DELETE_SERVER.toString());

        // server_permanent_offline_time is set to 60s. SetObClusterParametersTask sits between
        // RecordObParameterTask and RecoverObParameterTask, with the delete and its wait in
        // between.
        ImmutableMap<String, String> paramMap = ImmutableMap.of(
            "server_permanent_offline_time", "60s"
        );
        context.put(ContextKey.OB_CLUSTER_PARAMETER_MAP, TenantParameterUtils.paramsToContextString(paramMap));

        TemplateBuilder templateBuilder = new TemplateBuilder();
        // The old server is fully removed and cleaned before any install step, and the install
        // steps mirror the add DAG for a single host.
        templateBuilder.operationTaskName(ObOperationTaskType.REINSTALL_OB_SERVER)
            .andThen(new PrepareReinstallObServerTask())
            .andThen(new StopObServerServiceTask())
            .andThen(new InactiveAgentModuleTask())
            .andThen(new StopObServerProcessTask())
            .andThen(new RecordObParameterTask())
            .andThen(new SetObClusterParametersTask())
            .andThen(new DeleteObServerTask())
            .andThen(new WaitObServerDeleteTask())
            .andThen(new RecoverObParameterTask())
            .andThen(new CleanObServerTask())
            .andThen(new InstallPreCheckTask())
            .andThen(new InstallDepsTask())
            .andThen(new InstallMixArchObRpmTask())
            .andThen(new MkdirForObTask());

        // The backup RPM step depends on MIX_OBS_RPM in the merged context, whereas the add DAG
        // asks isBackupRpmEmpty.
        if (StringUtils.isNotBlank(ContextUtils.getContextValue(context, ContextKey.MIX_OBS_RPM))) {
            templateBuilder.andThen(new InstallBackupObsRpmTask());
        }

        boolean ce = ClusterOperationHelper.isCe(entity.getCluster());
        String obVersion = entity.getCluster().getObVersion();
        boolean beforeOb4 = ObSdkUtils.versionBefore(obVersion, "4.0.0.0");

        if (ObSdkUtils.enableCGroupEnvTask(obVersion, propertyManager.getCGroupMinObVersion())) {
            templateBuilder.andThen(new PrepareCGroupEnvTask());
        }

        if (!ce && beforeOb4) { //before ob4 need ioBenchMark task
            templateBuilder.andThen(new IoBenchTask());
        }

        // The SSL upload is conditioned on the certificate group, and then the server starts with
        // its parameters, joins, becomes active and has its parameters persisted.
        templateBuilder.andThen(new UploadSSLFileToObServerTask(), certificateGroup != null)
            .andThen(new StartObServerProcessWithParamTask())
            .andThen(new AddObServerTask())
            .andThen(new WaitObServerActiveTask())
            .andThen(new PersistObServerParamTask(), ContextKey.SERVER_IDS)
            .andThen(new WaitNode()); //after ob4 RunIoCalibrationJobTask ;

        if (!beforeOb4) {
            templateBuilder.andThen(new RunIoCalibrationJobTask());
        }

        // The recovery tail matches the add DAG, with an added service start before the OOM score
        // step.
        templateBuilder
            .andThen(new RestartObServerProcessTask())
            .andThen(new WaitObServerActiveTask())
            .andThen(new ActiveAgentModuleTask())
            .andThen(new StartObServerServiceTask())
            .andThen(new SetObServerProcessOomScoreAdjTask())
            .andThen(new UpdateObServerStatusTask())
            .andThen(new UpdateObZoneStatusTask())
            .andThen(new SyncClusterInfoTask())
            .andThen(new SyncAllTenantInfoTask());
        cpuCoreBindService.appendObServerBindCoreSubTasks(clusterId, context, templateBuilder,
                Collections.singletonList(entity.getZone().getName()), Collections.singletonList(serverId),
                BindCoreOperationType.BIND);

        Template template = templateBuilder
                .andThen(new StartObShellTask(), obShellManager.isCEWithAllServersIncluded(clusterId))
                .andThen(new UpdateObClusterStatusTask()).build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * The returned operator is discarded. The call serves as a reachability check, and any
     * exception it throws aborts the request before statuses are marked.
     */
    private void validateConnection(Long clusterId) {
        userObOperatorFactory.tryGetObOperator(clusterId);
    }

    /**
     * Runs the unit check only for a zone with at most one server and at least one unit. It then
     * collects tenant names of units whose server IP equals this server's IP and refuses if any
     * exist, listing them comma-separated.
     */
    private void validateServerUnit(ObServerEntity entity) {
        ObZoneEntity zone = entity.getZone();
        List<ObServerEntity> serversInZone = zone.getServers();
        if (serversInZone.size() > 1) {
            return;
        }

        ResourceOperator operator = userObOperatorFactory.createResourceOperator(entity.getCluster().getId());
        List<ObUnit> unitList = operator.listUnit(ListUnitInput.builder().zone(zone.getName()).build());

        if (CollectionUtils.isEmpty(unitList)) {
            return;
        }

        String serverIp = entity.getIp();
        List<String> unitTenantNamesOnServer =
            unitList.stream().filter(unit -> serverIp.equals(unit.getSvrIp())).map(ObUnit::getTenantName)
                .collect(Collectors.toList());
        ExceptionUtils.require(unitTenantNamesOnServer.isEmpty(),
                ErrorCodes.OB_SERVER_REPLICA_EXISTS_REINSTALL_NOT_ALLOWED,
                String.join(", ", unitTenantNamesOnServer));
    }

    /**
     * Convenience overload wrapping a single allowed status.
     */
    private void validateStatus(ObServerEntity entity, ObServerStatus status) {
        validateStatus(entity, Collections.singletonList(status));
    }

    /**
     * Checks the server status against the list, and also requires its zone and cluster to be
     * RUNNING, which the delete, replace, start and stop paths depend on.
     */
    private void validateStatus(ObServerEntity entity, List<ObServerStatus> statusList) {
        ClusterValidateUtils.validateServerStatusIn(entity,statusList);
        ClusterValidateUtils.validateZoneStatusEquals(entity.getZone(), ObZoneStatus.RUNNING);
        ClusterValidateUtils.validateClusterStatusEquals(entity.getCluster(), ObClusterStatus.RUNNING);
    }

    /**
     * Marks the cluster and zone OPERATING and the server with the given transitional status. The
     * DAG's status-update tasks move them back using the FORMER and TARGET values in the context.
     */
    private void prepareStatus(ObServerEntity entity, ObServerStatus status) {
        Long clusterId = entity.getCluster().getId();
        String zoneName = entity.getZone().getName();
        clusterDaoManager.updateCluster(clusterId, ObClusterStatus.OPERATING);
        clusterDaoManager.updateZone(clusterId, zoneName, ObZoneStatus.OPERATING);
        clusterDaoManager.updateServer(entity.getId(), status);
    }

    /**
     * Checks that the install package for this cluster is present before any work starts. A
     * shared-storage cluster uses the AI RPM name built from version, architecture and OS. Other
     * modes add the edition name. The OS falls back to the zone's when none is passed. A missing
     * package raises BadRequestException naming the RPM.
     */
    private void validateRpm(ObZoneEntity zoneEntity, String packageOperatingSystem) {
        ObClusterEntity clusterEntity = zoneEntity.getCluster();
        String editionName = ClusterOperationHelper.getEditionName(clusterEntity);
        ObVersion obVersion = ClusterOperationUtils.getFullVersionFromObServer(clusterEntity);
        String os = StringUtils.isNotEmpty(packageOperatingSystem) ? packageOperatingSystem : zoneEntity.getPackageOperatingSystem();
        String rpmName = ClusterMode.DISTRIBUTED_SHARED_STORAGE.equals(clusterEntity.getClusterMode()) ?
                ClusterOperationUtils.getAiRpmName(obVersion, zoneEntity.getArchitecture(), os) :
                ClusterOperationUtils.getRpmName(obVersion, zoneEntity.getArchitecture(), editionName, os);
        if (!softwarePackageService.isPackageExist(rpmName)) {
            throw ExceptionUtils.newException(BadRequestException.class, ErrorCodes.FILE_PACKAGE_NOT_EXIST, rpmName);
        }
    }

    /**
     * Builds the context pieces shared by add and reinstall: zone names, host ids, RPM choices per
     * zone, merged startup options, cluster attributes, library path, root-server IPs, per-host
     * zone keys, new server ids, existing server addresses and the sys password. The result is
     * merged into the caller's context.
     */
    private Context buildAddServerContext(ObClusterEntity clusterEntity, List<AddServerParam> paramList,
                                          List<ObServerEntity> existServers, List<ObServerEntity> newServers) {
        Context context = new Context();
        List<String> zoneNameList = paramList.stream().map(AddServerParam::getZoneName).collect(Collectors.toList());
        context.putList(ContextKey.ZONE_NAMES, zoneNameList);
        List<String> allHostIds = paramList.stream()
            .flatMap(param -> param.getServers().stream())
            .map(String::valueOf)
            .collect(Collectors.toList());
        context.putList(ContextKey.HOST_IDS, allHostIds);
        String editionName = ClusterOperationHelper.getEditionName(clusterEntity);
        // Maps each zone name to its OS and the zone's architecture. A zone name repeated in one
        // request makes toMap throw IllegalStateException, and a zone missing from the cluster
        // would fail at get.
        Map<String, Pair<String, String>> zone2OsAndArch = paramList.stream().collect(Collectors.toMap(AddServerParam::getZoneName, param -> {
            String arch = clusterEntity.getZones().stream().filter(z -> z.getName().equals(param.getZoneName())).findFirst().get().getArchitecture();
            return new ImmutablePair<>(param.getPackageOperatingSystem(), arch);
        }));
        // For a standalone cluster, the first existing server is recorded as the conversion source
        // by host and server id, and the conversion flag is set. This requires at least one
        // existing server.
        if (ClusterMode.STANDALONE.equals(clusterEntity.getClusterMode())) {
            ObServerEntity obServerEntity = existServers.get(0);
            context.put(ContextKey.DISTRIBUTED_CLUSTER_HOST_ID, obServerEntity.getHostId());
            context.put(ContextKey.STANDALONE_CLUSTER_SERVER_ID, Long.toString(obServerEntity.getId()));
            context.put(ContextKey.STANDALONE_TO_DISTRIBUTED_FLAG, true);
        }
        ClusterOperationUtils.setRpmContext(clusterEntity, zone2OsAndArch, editionName, context);
        ClusterOperationUtils.setBackupRpmContext(clusterEntity, zone2OsAndArch, context);
        ObStartupParameters startupParameters = getServerStartupParameters(clusterEntity, paramList);
        context.put(ContextKey.STARTUP_OPTION_STRING, startupParameters.toContextString());
        ClusterAttributesHelper.putAttributesInContext(context, clusterEntity.getAttributesJson(), clusterEntity.getClusterMode());
        JvmEnvServiceHelper.setLdLibraryPathContext(context, clusterEntity.getObVersion(), clusterEntity.getId());
        List<String> rootServerIps = clusterService.getRootServerIpList(clusterEntity.getId());
        context.putList(ContextKey.ROOT_SERVER_IPS, rootServerIps);
        // Stores each host's zone under its own key, so the parameterised process start can look
        // up the zone for the host it runs on.
        for (AddServerParam param : paramList) {
            for (Long hostId : param.getServers()) {
                context.put(StartObServerProcessWithParamTask.hostZoneKey(hostId), param.getZoneName());
            }
        }
        List<String> serverIdList = newServers.stream().map(ObServerEntity::getId)
            .map(String::valueOf).collect(Collectors.toList());
        context.putList(ContextKey.SERVER_IDS, serverIdList);
        List<String> serverAddrs = existServers.stream()
            .map(server -> IPUtils.serverName(server.getIp(), server.getPort().intValue()))
            .collect(Collectors.toList());
        context.putList(ContextKey.EXISTS_SERVER_ADDRS, serverAddrs);
        context.put(ContextKey.PRIMARY_ROOT_SYS_PASSWORD, credentialService.acquireObPassword(clusterEntity.getName(), "sys", TenantMode.MYSQL.getSuperUser()));
        return context;
    }

    /**
     * Requires all zones to carry identical startup parameters, then uses the first zone's set for
     * every new server.
     */
    private ObStartupParameters getServerStartupParameters(ObClusterEntity clusterEntity, List<AddServerParam> paramList) {
        validateStartupParam(paramList);
        ObStartupParameters startupParameters = paramList.get(0).getStartupParameters();
        return getServerStartupParameters(clusterEntity, startupParameters);
    }

    private ObStartupParameters getServerStartupParameters(ObClusterEntity clusterEntity, ReplaceServerParam param) {
        return getServerStartupParameters(clusterEntity, param.getStartupParameters());
    }

    /**
     * Starts from the cluster's stored startup parameters and merges in the requested ones. When
     * the overselling factor exceeds 100, a resource_hard_limit entry with that factor is first
     * merged into the requested set. A factor of 150 adds resource_hard_limit=150, while 100 or
     * below adds nothing.
     */
    private ObStartupParameters getServerStartupParameters(ObClusterEntity clusterEntity, ObStartupParameters startupParameters) {
        ObStartupParameters clusterStartupParameters = ObStartupParameters.fromMap(clusterEntity.getStartupParameters());

        Integer oversellingFactor = clusterResourceService.getOversellingFactor(clusterEntity.getId());
        if (oversellingFactor > 100) {
            ObStartupParameters oversellingFactorParam = ObStartupParameters.of(
                Standard.apply(new ObParameterParam(), it -> {
                    it.setName("resource_hard_limit");
                    it.setValue(String.valueOf(oversellingFactor));
                })
            );

            startupParameters = startupParameters.merge(oversellingFactorParam);
        }

        return clusterStartupParameters.merge(startupParameters);
    }

    /**
     * Counts the distinct parameter maps across zones. Identical sets give 1, and any difference
     * gives 2 or more and raises an unexpected error. An empty list gives 0 and passes.
     */
    private void validateStartupParam(List<AddServerParam> paramList) {
        long count = paramList.stream().map(AddServerParam::getStartupParameters).map(ObStartupParameters::toMap).distinct().count();
        boolean isAllListsSame = count <= 1;
        ExceptionUtils.unExpected(isAllListsSame, "All server startup parameters need to be consistent.");
    }
}
