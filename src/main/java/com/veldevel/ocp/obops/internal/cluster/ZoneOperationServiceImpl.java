/*
 * Turns zone requests into task workflows that add, delete, start, stop or restart zones of a
 * cluster, and changes the IDC of existing zones. Each task-based operation follows the same path:
 * load the cluster or zone from metadata, check statuses and inputs, mark the cluster OPERATING
 * and give the zone a transitional status, then fill a task Context with ids, host and server
 * lists and the sys password. It then chains nodes with TemplateBuilder and submits the template
 * to TaskInstanceManager. The nodes read their inputs from the Context keys set here, so keys and
 * node order must stay aligned. modifyZoneIdc instead updates metadata and alters the zones
 * directly, without a task.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Standard;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.compute.vpc.util.VpcHostUtils;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.info.OcpBuildInfo;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObUnitSpecEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObZoneRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.Idc;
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
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.ZoneOperationService;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.helper.ClusterValidateUtils;
import com.veldevel.ocp.obops.cluster.param.AddZoneParam;
import com.veldevel.ocp.obops.cluster.param.ModifyZoneIdcParam;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.internal.cluster.helper.ClusterOperationHelper;
import com.veldevel.ocp.obops.internal.cluster.helper.ObClusterOperationChecker;
import com.veldevel.ocp.obops.internal.cluster.task.UpdateObClusterStatusTask;
import com.veldevel.ocp.obops.internal.cluster.task.UploadSSLFileToObServerTask;
import com.veldevel.ocp.obops.internal.tenant.replica.PrimaryZoneRegionChecker;
import com.veldevel.ocp.obops.internal.tenant.task.SubmitAddTenantReplicaTask;
import com.veldevel.ocp.obops.parameter.param.ObParameterParam;
import com.veldevel.ocp.obops.resource.ClusterResourceService;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.UnitSpecService;
import com.veldevel.ocp.obops.tenant.param.AddReplicaParam;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ListUnitInput;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreOperationType;
import com.veldevel.ocp.service.bindcpucore.service.CpuCoreBindService;
import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.helper.JvmEnvServiceHelper;
import com.veldevel.ocp.service.ob.ObConstraints;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.obshell.ObShellManager;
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
import com.veldevel.ocp.service.task.business.cluster.RunIoCalibrationJobTask;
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
import com.veldevel.ocp.service.task.business.server.DeleteObServerTask;
import com.veldevel.ocp.service.task.business.server.FreezeObServerTask;
import com.veldevel.ocp.service.task.business.server.PersistObServerParamTask;
import com.veldevel.ocp.service.task.business.server.PrepareDeleteObServerTask;
import com.veldevel.ocp.service.task.business.server.PrepareRestartObServerTask;
import com.veldevel.ocp.service.task.business.server.PrepareStartObServerTask;
import com.veldevel.ocp.service.task.business.server.PrepareStopObServerProcessTask;
import com.veldevel.ocp.service.task.business.server.RestartObServerProcessTask;
import com.veldevel.ocp.service.task.business.server.RestartStandaloneToDistributedServerTask;
import com.veldevel.ocp.service.task.business.server.SetObServerProcessOomScoreAdjTask;
import com.veldevel.ocp.service.task.business.server.StartObServerProcessTask;
import com.veldevel.ocp.service.task.business.server.StartObServerProcessWithParamTask;
import com.veldevel.ocp.service.task.business.server.StopObServerProcessTask;
import com.veldevel.ocp.service.task.business.server.UpdateObServerStatusTask;
import com.veldevel.ocp.service.task.business.server.WaitObServerActiveTask;
import com.veldevel.ocp.service.task.business.server.WaitObServerDeleteTask;
import com.veldevel.ocp.service.task.business.tenant.SyncAllTenantInfoTask;
import com.veldevel.ocp.service.task.business.zone.AddObZoneTask;
import com.veldevel.ocp.service.task.business.zone.AddSharedStorageDestTask;
import com.veldevel.ocp.service.task.business.zone.DeleteObZoneInfoTask;
import com.veldevel.ocp.service.task.business.zone.DeleteObZoneTask;
import com.veldevel.ocp.service.task.business.zone.DropSharedStorageDestTask;
import com.veldevel.ocp.service.task.business.zone.PrepareAddObZoneTask;
import com.veldevel.ocp.service.task.business.zone.PrepareDeleteObZoneTask;
import com.veldevel.ocp.service.task.business.zone.PrepareRestartObZoneTask;
import com.veldevel.ocp.service.task.business.zone.PrepareStartObZoneTask;
import com.veldevel.ocp.service.task.business.zone.PrepareStopObZoneTask;
import com.veldevel.ocp.service.task.business.zone.SetZoneContextTask;
import com.veldevel.ocp.service.task.business.zone.SetZoneIdcInfoTask;
import com.veldevel.ocp.service.task.business.zone.StartObZoneTask;
import com.veldevel.ocp.service.task.business.zone.StopObZoneTask;
import com.veldevel.ocp.service.task.business.zone.UpdateObZoneStatusTask;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;

import jakarta.annotation.Resource;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose collaborators are all field-injected. Its only state is these injected
 * beans, so a call carries its state in the Context it builds.
 */
@Service
@Slf4j
public class ZoneOperationServiceImpl implements ZoneOperationService {

    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private IdcService idcService;
    @Autowired
    private HostService hostService;
    @Autowired
    private ClusterService clusterService;
    @Resource
    private ClusterDaoManager clusterDaoManager;
    @Resource
    private TenantDaoManager tenantDaoManager;
    @Resource
    private TaskInstanceManager taskInstanceManager;
    @Resource
    private UserObOperatorFactory userObOperatorFactory;
    @Resource
    private SoftwarePackageService softwarePackageService;
    @Autowired
    private AuthenticationFacade authenticationFacade;
    /**
     * Injected as the concrete implementation because saveZoneToMeta calls its saveObServerEntity
     * to persist one server row per host of a new zone.
     */
    @Autowired
    private ServerOperationServiceImpl serverOperationService;
    @Autowired
    private ObClusterOperationChecker obClusterOperationChecker;
    @Autowired
    private ClusterResourceService clusterResourceService;
    @Autowired
    private CpuCoreBindService cpuCoreBindService;
    @Autowired
    private OcpBuildInfo ocpBuildInfo;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private ObZoneRepository obZoneRepository;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private ObServerRepository obServerRepository;
    @Autowired
    private ClusterMetaInfoService clusterMetaInfoService;
    @Autowired
    private ObShellManager obShellManager;
    @Autowired
    private UnitSpecService unitSpecService;
    @Autowired
    private ResourcePoolService resourcePoolService;
    @Autowired
    private ObJvmEnvConfigRepository obJvmEnvConfigRepository;

    /**
     * Tenant replicas are added only when at least one zone parameter has a non-empty replica
     * list. For example, with two zones where only the second lists replicas, the flag is true,
     * and the replica lists of all zones are then validated and submitted.
     */
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "ob-cluster-", key = "#clusterId")
    public TaskInstance addZone(Long clusterId, List<AddZoneParam> paramList) {
        // if existed replica params, add replica, else not
        boolean existedReplicaParams = paramList.stream().anyMatch(
            zoneParam -> zoneParam.getAddReplicaParams() != null && !zoneParam.getAddReplicaParams().isEmpty());
        return addZone(clusterId, paramList, existedReplicaParams);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "ob-cluster-", key = "#clusterId")
    public TaskInstance addZone(Long clusterId, List<AddZoneParam> paramList, boolean expandAllTenantReplica) {
        // The cluster must exist. fitAddZoneParam runs before any validation, so the checks below
        // see whatever it adjusts in the parameters.
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        ClusterOperationUtils.fitAddZoneParam(paramList, clusterEntity);
        // Only a RUNNING cluster can take new zones. This is checked before the parameter checks,
        // which query hosts and packages.
        ClusterValidateUtils.validateClusterStatusEquals(clusterEntity, ObClusterStatus.RUNNING);
        validateAddZoneParamList(clusterEntity, paramList, expandAllTenantReplica);
        // By this point validateAddZoneParamList has rejected an empty list, so index 0 exists.
        // The first zone's package OS stands for the whole request in this check.
        ClusterOperationUtils.validStandaloneToDistributedRpmExists(clusterEntity,
            paramList.get(0).getPackageOperatingSystem());
        // Runs before the status update below, so a cluster that cannot be reached stops the
        // request before anything is written.
        validateConnection(clusterId);

        // The cluster is marked OPERATING before the new zones are saved. Later operations that
        // require a RUNNING cluster are refused until the workflow resets the status.
        clusterDaoManager.updateCluster(clusterId, ObClusterStatus.OPERATING);
        // Taken before the new zones are saved. These servers supply the existing and running
        // server addresses and, for a standalone cluster, the server being converted.
        List<ObServerEntity> existServers = clusterEntity.getServers();
        List<ObZoneEntity> newZones = saveZoneToMeta(clusterEntity, paramList);
        return submitAddZoneDag(clusterEntity, paramList, existServers, newZones, expandAllTenantReplica);
    }

    /**
     * Checks the whole request before anything is written. It rejects an empty list and duplicate
     * zone names, runs the single-zone checks on each zone, and checks AVX2 support across every
     * host of every zone at once. It checks tenant replica settings only when replicas will be
     * added.
     */
    private void validateAddZoneParamList(ObClusterEntity clusterEntity, List<AddZoneParam> paramList,
        boolean expandAllTenantReplica) {
        Validate.notEmpty(paramList);
        // Duplicate names collapse under distinct. For example, names [z1, z2, z1] give a count of
        // 2 against a size of 3, and the call is rejected.
        long count = paramList.stream().map(AddZoneParam::getName).distinct().count();

        ExceptionUtils.illegalArgs(paramList.size() == count, ErrorCodes.OB_ZONE_NAME_HAS_DUPLICATE);
        paramList.forEach(param -> validateAddZoneParam(clusterEntity, param));
        // Host ids from all zones are flattened into one list, so the AVX2 check covers the full
        // set of hosts being added.
        List<Long> allServers = paramList.stream()
            .flatMap(zoneParam -> zoneParam.getServers().stream())
            .toList();
        ClusterOperationHelper.validateHostsSupportAvx2(clusterEntity.getObVersion(), allServers);
        if (expandAllTenantReplica) {
            checkReplicaParameters(clusterEntity.getId(), paramList);
        }
    }

    /**
     * Every replica request must name an existing tenant in NORMAL status. Its unit count must be
     * between 1 and the number of hosts given for that zone, and its unit spec must exist and pass
     * resourcePoolService.validateUnitSpec. Tenants and spec names are each loaded in one query up
     * front, rather than once per replica.
     */
    private void checkReplicaParameters(Long clusterId, List<AddZoneParam> paramList) {
        // tenant must be normal; unit count must not exceed the added server count
        List<Long> tenantIds = paramList.stream()
            .filter(zoneParam -> CollectionUtils.isNotEmpty(zoneParam.getAddReplicaParams()))
            .flatMap(zoneParam -> zoneParam.getAddReplicaParams().stream())
            .map(AddReplicaParam::getTenantId)
            .distinct()
            .collect(Collectors.toList());
        // A tenant id missing from the result has no entry in this map, so the lookup below yields
        // null and the request fails as not found.
        Map<Long, ObTenantOverview> tenantEntities = tenantDaoManager.findByIds(tenantIds).stream()
            .collect(Collectors.toMap(ObTenantOverview::getId, Function.identity()));
        Set<String> existSpecNames = getExistUnitSpecNames(paramList);
        for (AddZoneParam zoneParam : paramList) {
            List<AddReplicaParam> addReplicaParams = zoneParam.getAddReplicaParams();
            if (CollectionUtils.isNotEmpty(addReplicaParams)) {
                addReplicaParams.forEach(param -> {
                    Long tenantId = param.getTenantId();
                    ObTenantOverview entity = tenantEntities.get(tenantId);
                    ExceptionUtils.notFound(entity != null, ErrorCodes.OB_TENANT_ID_NOT_FOUND, tenantId);
                    // Statuses are compared by their string form, so only the exact NORMAL text
                    // passes.
                    ExceptionUtils.illegalArgs(StringUtils.equals(TenantStatus.NORMAL.toString(),
                            entity.getStatus().toString()),
                        ErrorCodes.OB_TENANT_STATUS_NOT_NORMAL, entity.getName());
                    ExceptionUtils.illegalArgs(param.getResourcePool().getUnitCount() > 0,
                        ErrorCodes.OB_TENANT_UNIT_COUNT_NOT_VALID);
                    // compare with added active server count
                    ExceptionUtils.illegalArgs(param.getResourcePool().getUnitCount() <= zoneParam.getServers().size(),
                        ErrorCodes.OB_TENANT_UNIT_COUNT_EXCEED_ACTIVE_SERVER);
                    String unitSpecName = param.getResourcePool().getUnitSpecName();
                    boolean exist = existSpecNames.contains(unitSpecName);
                    ExceptionUtils.illegalArgs(exist, ErrorCodes.OB_TENANT_UNIT_SPEC_NAME_NOT_FOUND, unitSpecName);
                    resourcePoolService.validateUnitSpec(clusterId, unitSpecName);
                });
            }
        }
    }

    /**
     * Collects each distinct unit spec name used by any replica request and returns those that
     * exist in metadata. A name absent from the returned set has no stored spec, which
     * checkReplicaParameters reports as not found.
     */
    @NotNull
    private Set<String> getExistUnitSpecNames(List<AddZoneParam> paramList) {
        List<String> unitSpecNames = paramList.stream()
            .filter(zoneParam -> CollectionUtils.isNotEmpty(zoneParam.getAddReplicaParams()))
            .flatMap(zoneParam -> zoneParam.getAddReplicaParams().stream())
            .map(replicaParam -> replicaParam.getResourcePool().getUnitSpecName())
            .distinct()
            .collect(Collectors.toList());
        List<ObUnitSpecEntity> existingUnitSpecs = unitSpecService.findAllByNameIn(unitSpecNames);
        return existingUnitSpecs.stream()
            .map(ObUnitSpecEntity::getName)
            .collect(Collectors.toSet());
    }

    /**
     * Single-zone variant. Its lock is scoped to the cluster and zone name rather than to the
     * whole cluster. It runs the per-zone checks but not the list-level duplicate-name, AVX2 and
     * standalone package checks, and it never adds tenant replicas.
     */
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "ob-zone-", key = "#clusterId + '#' + #param.name")
    public TaskInstance addZone(Long clusterId, AddZoneParam param) {
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        ClusterOperationUtils.fitAddZoneParam(Collections.singletonList(param), clusterEntity);
        ClusterValidateUtils.validateClusterStatusEquals(clusterEntity, ObClusterStatus.RUNNING);
        validateAddZoneParam(clusterEntity, param);
        validateConnection(clusterId);

        clusterDaoManager.updateCluster(clusterId, ObClusterStatus.OPERATING);
        List<ObServerEntity> existServers = clusterEntity.getServers();
        ObZoneEntity newZone = saveZoneToMeta(clusterEntity, param);
        return submitAddZoneDag(clusterEntity, Collections.singletonList(param), existServers,
            Collections.singletonList(newZone), false);
    }

    /**
     * Saves the zones in request order, so the returned list lines up with the parameter list.
     */
    private List<ObZoneEntity> saveZoneToMeta(ObClusterEntity clusterEntity, List<AddZoneParam> paramList) {
        return paramList.stream()
            .map(param -> saveZoneToMeta(clusterEntity, param))
            .collect(Collectors.toList());
    }

    /**
     * The zone row is saved first, with status CREATING, so that each server row can reference the
     * persisted zone. The saved servers are attached to the returned entity, which lets
     * submitAddZoneDag read their generated ids.
     */
    private ObZoneEntity saveZoneToMeta(ObClusterEntity clusterEntity, AddZoneParam param) {
        // The IDC is resolved by name again here, although validation already resolved it, because
        // only its id is stored on the zone.
        Idc idc = idcService.nullSafeGetIdc(param.getIdcName());
        ObZoneEntity entity = new ObZoneEntity();
        entity.setCreator(authenticationFacade.currentUserName());
        entity.setName(param.getName());
        entity.setCluster(clusterEntity);
        entity.setIdcId(idc.getId());
        entity.setArchitecture(param.getArchitecture());
        entity.setPackageOperatingSystem(param.getPackageOperatingSystem());
        entity.setStatus(ObZoneStatus.CREATING);
        ObZoneEntity saved = clusterDaoManager.save(entity);
        List<ObServerEntity> serverEntities = param.getServers().stream()
            .map(hostId -> serverOperationService.saveObServerEntity(saved, hostId))
            .collect(Collectors.toList());
        saved.setServers(serverEntities);
        return saved;
    }

    /**
     * Builds and submits the add-zone workflow. Context values are set first, because several
     * conditional nodes depend on them. Nodes follow in this order: host preparation, optional
     * standalone-to-distributed conversion, one zone group per new zone, package and directory
     * setup, server start and join, restart and status updates, and an optional tenant replica
     * step at the end.
     */
    private TaskInstance submitAddZoneDag(ObClusterEntity clusterEntity, List<AddZoneParam> paramList,
        List<ObServerEntity> existServers, List<ObZoneEntity> newZones, boolean expandAllTenantReplica) {
        Context context = new Context();
        // Cluster ids are stored as strings, matching how every other id list in the context is
        // stored.
        context.put(ContextKey.CLUSTER_ID, Long.toString(clusterEntity.getId()));
        context.put(ContextKey.OB_CLUSTER_ID, Long.toString(clusterEntity.getObClusterId()));
        context.put(ContextKey.CLUSTER_NAME, clusterEntity.getName());
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.OB_CLUSTER.name());
        context.put(ContextKey.SERVICE_NAME, ClusterOperationUtils.buildHostServiceName(
            clusterEntity.getName(),
            clusterEntity.getObClusterId()));
        context.put(ContextKey.SERVICE_VERSION, clusterEntity.getObVersion());

        // Fails unless every zone in the request carries the same startup parameters. The merged
        // result is stored as one string for all new servers.
        ObStartupParameters startupParameters = getStartupParameters(clusterEntity, paramList);
        context.put(ContextKey.STARTUP_OPTION_STRING, startupParameters.toContextString());
        ClusterAttributesHelper.putAttributesInContext(context, clusterEntity.getAttributesJson(),
            clusterEntity.getClusterMode());

        // Zone names keep request order. This list sets the number of per-zone node groups below,
        // feeds UpdateObZoneStatusTask, and gives one task tag per zone.
        List<String> zoneNameList = paramList.stream().map(AddZoneParam::getName).collect(Collectors.toList());
        context.putList(ContextKey.ZONE_NAMES, zoneNameList);
        // IDC name and region are stored under per-zone keys built from the zone name, so the IDC
        // and zone-creation tasks can look up each zone separately.
        for (AddZoneParam param : paramList) {
            context.put(SetZoneIdcInfoTask.zoneIdcKey(param.getName()), param.getIdcName());
            Idc idc = idcService.nullSafeGetIdc(param.getIdcName());
            context.put(AddObZoneTask.zoneRegionKey(param.getName()), idc.getRegionName());
        }

        // Host ids from every new zone, as strings. Nodes bound to HOST_IDS work on this combined
        // list.
        List<String> allHostIds = paramList.stream()
            .flatMap(zoneParam -> zoneParam.getServers().stream())
            .map(String::valueOf)
            .collect(Collectors.toList());
        context.putList(ContextKey.HOST_IDS, allHostIds);

        String editionName = ClusterOperationHelper.getEditionName(clusterEntity);
        // True when the cluster has a non-empty edition name. It is used only to keep IoBenchTask
        // out of the workflow.
        boolean ce = StringUtils.isNotEmpty(editionName);
        // Maps each new zone to its (package OS, architecture) pair, which the package context
        // uses to choose packages per zone. Names are unique here, because duplicates were
        // rejected during validation.
        Map<String, Pair<String, String>> zone2OsAndArch = paramList.stream().collect(Collectors.toMap(
            AddZoneParam::getName, zoneParam -> new ImmutablePair<>(
                zoneParam.getPackageOperatingSystem(), zoneParam.getArchitecture())));
        // A standalone cluster also needs packages for its existing zones, because its existing
        // server is converted. An existing zone with no stored OS borrows the first new zone's OS.
        // For example, existing zone z1 with an empty OS and new zone OS osA gives z1 the pair
        // (osA, z1's architecture).
        if (ClusterMode.STANDALONE.equals(clusterEntity.getClusterMode())) {
            Map<String, Pair<String, String>> standaloneZones = clusterEntity.getZones().stream().collect(
                Collectors.toMap(ObZoneEntity::getName, zone -> {
                    String os = StringUtils.isEmpty(zone.getPackageOperatingSystem()) ?
                        paramList.get(0).getPackageOperatingSystem() : zone.getPackageOperatingSystem();
                    return new ImmutablePair<>(os, zone.getArchitecture());
                }));
            zone2OsAndArch.putAll(standaloneZones);
        }
        // Records the first existing server's host id and server id, plus the conversion flag, for
        // the standalone-to-distributed tasks added below.
        if (ClusterMode.STANDALONE.equals(clusterEntity.getClusterMode())) {
            ObServerEntity obServerEntity = existServers.get(0);
            context.put(ContextKey.DISTRIBUTED_CLUSTER_HOST_ID, obServerEntity.getHostId());
            context.put(ContextKey.STANDALONE_CLUSTER_SERVER_ID, Long.toString(obServerEntity.getId()));
            context.put(ContextKey.STANDALONE_TO_DISTRIBUTED_FLAG, true);
        }
        ClusterOperationUtils.setRpmContext(clusterEntity, zone2OsAndArch, editionName, context);
        ClusterOperationUtils.setBackupRpmContext(clusterEntity, zone2OsAndArch, context);

        // The current root server addresses are passed on so new servers can be started against
        // the running cluster.
        List<String> rootServerIps = clusterService.getRootServerIpList(clusterEntity.getId());
        context.putList(ContextKey.ROOT_SERVER_IPS, rootServerIps);

        // Maps each host to the zone it is being added to, so the process-start task can start
        // every host in its own zone.
        for (AddZoneParam param : paramList) {
            for (Long hostId : param.getServers()) {
                context.put(StartObServerProcessWithParamTask.hostZoneKey(hostId), param.getName());
            }
        }

        // Ids of the server rows saved with the new zones. Unlike HOST_IDS these are metadata
        // server ids, and they drive the join, SSL and status steps.
        List<String> newServerIds = newZones.stream()
            .map(ObZoneEntity::getServers)
            .flatMap(Collection::stream)
            .map(ObServerEntity::getId)
            .map(String::valueOf)
            .collect(Collectors.toList());
        context.putList(ContextKey.SERVER_IDS, newServerIds);

        // Two address lists are kept: every existing server, and only the RUNNING ones. A stopped
        // server appears only in the first.
        List<String> serverAddrs = existServers.stream()
            .map(server -> IPUtils.serverName(server.getIp(), server.getPort()))
            .collect(Collectors.toList());
        List<String> runningServerAddrs = existServers.stream()
            .filter(server -> server.getStatus() == ObServerStatus.RUNNING)
            .map(server -> IPUtils.serverName(server.getIp(), server.getPort()))
            .collect(Collectors.toList());
        context.putList(ContextKey.EXISTS_SERVER_ADDRS, serverAddrs);
        context.putList(ContextKey.EXISTS_RUNNING_SERVER_ADDRS, runningServerAddrs);

        // The sys tenant password of the MySQL-mode superuser goes into the context for tasks that
        // connect to the cluster as root.
        context.put(ContextKey.PRIMARY_ROOT_SYS_PASSWORD,
            credentialService.acquireObPassword(clusterEntity.getName(), "sys",
                TenantMode.MYSQL.getSuperUser()));
        // The certificate group is optional. Its presence also decides, further down, whether SSL
        // files are uploaded to the new servers.
        CertificateGroupEntity certificateGroup = clusterEntity.getCertificateGroup();
        if (certificateGroup != null) {
            context.put(ContextKey.CERTIFICATE_GROUP_ID, certificateGroup.getId());
        }
        ClusterAttributesHelper.putAttributesInContext(context, clusterEntity.getAttributesJson(),
            clusterEntity.getClusterMode());
        JvmEnvServiceHelper.setLdLibraryPathContext(context, clusterEntity.getObVersion(), clusterEntity.getId());
        TemplateBuilder templateBuilder = new TemplateBuilder();
        // Hosts are checked and reserved before anything is installed. Each step bound to HOST_IDS
        // is followed by a WaitNode before the next step.
        templateBuilder
            .operationTaskName(ObOperationTaskType.ADD_OB_ZONE)
            .addNode(new PrepareAddObZoneTask())
            .andThen(new CheckServerNetworkTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new ReserveHostTask())
            .andThen(new InstallPreCheckTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode());
        // Standalone clusters are converted first: obshell is stopped if the check allows, the
        // binary is replaced, the server is restarted and the cluster must become accessible
        // again. All of this happens before any zone is added.
        if (ClusterMode.STANDALONE.equals(clusterEntity.getClusterMode())) {
            boolean standaloneWithAllServersIncluded = obShellManager.isStandaloneWithAllServersIncluded(
                clusterEntity.getId(), clusterEntity.getClusterMode());
            templateBuilder
                .andThen(new StopObShellTask(), standaloneWithAllServersIncluded)
                .andThen(new StandaloneToDistributedBinaryReplacementTask())
                .andThen(new RestartStandaloneToDistributedServerTask())
                .andThen(new WaitClusterAccessibleTask());
        }
        boolean isSharedStorage = ClusterMode.DISTRIBUTED_SHARED_STORAGE.equals(clusterEntity.getClusterMode());
        // The loop repeats the same node group once per zone name. No zone is passed to these
        // nodes, so each group depends on the context to know which zone it handles. The
        // shared-storage destination step is included only in DISTRIBUTED_SHARED_STORAGE mode.
        for (int idx = 0; idx < zoneNameList.size(); idx++) {
            templateBuilder
                .andThen(new SetZoneContextTask())
                .andThen(new AddObZoneTask())
                .andThen(new StartObZoneTask())
                .andThen(new AddSharedStorageDestTask(), isSharedStorage);
        }
        // IDC info is applied after all zones exist. Dependencies, packages and directories are
        // then installed on every new host, with a wait after each step.
        templateBuilder
            .andThen(new SetZoneIdcInfoTask())
            .andThen(new InstallDepsTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new InstallMixArchObRpmTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new MkdirForObTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode());
        // The backup package install is added only when the package context set above contains a
        // backup package.
        if (!ClusterOperationUtils.isBackupRpmEmpty(context)) {
            templateBuilder.andThen(new InstallBackupObsRpmTask(), ContextKey.HOST_IDS).andThen(new WaitNode());
        }
        String obVersion = clusterEntity.getObVersion();
        boolean beforeOb4 = ObSdkUtils.versionBefore(obVersion, "4.0.0.0");
        // The cgroup setup is added only when the cluster version passes the minimum configured in
        // properties.
        if (ObSdkUtils.enableCGroupEnvTask(obVersion, propertyManager.getCGroupMinObVersion())) {
            templateBuilder.andThen(new PrepareCGroupEnvTask(), ContextKey.HOST_IDS).andThen(new WaitNode());
        }
        if (!ce && beforeOb4) {
            templateBuilder.andThen(new IoBenchTask(), ContextKey.HOST_IDS).andThen(new WaitNode());
        }
        // JVM libraries are installed only when the cluster has a JVM environment config, and that
        // config's values are put in the context before the node is added.
        Optional<ObJvmEnvConfigEntity> jvmEnvConfig = obJvmEnvConfigRepository.findByClusterId(clusterEntity.getId());
        if (jvmEnvConfig.isPresent()) {
            JvmEnvServiceHelper.setJvmEnvServiceInstallTaskContext(jvmEnvConfig.get(), obVersion, context);
            templateBuilder.andThen(new InstallObJvmLibsTask(), ContextKey.HOST_IDS).andThen(new WaitNode());
        }
        // With no certificate group, both the SSL upload and its wait are left out. Processes are
        // started on the hosts, and only then are the servers added to the cluster, waited on
        // until active, and their parameters persisted.
        templateBuilder
            .andThen(new UploadSSLFileToObServerTask(), ContextKey.SERVER_IDS, certificateGroup != null)
            .andThen(new WaitNode(), certificateGroup != null)
            .andThen(new StartObServerProcessWithParamTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new AddObServerTask(), ContextKey.SERVER_IDS)
            .andThen(new WaitObServerActiveTask())
            .andThen(new PersistObServerParamTask(), ContextKey.SERVER_IDS)
            .andThen(new WaitNode());
        if (!beforeOb4) {
            templateBuilder.andThen(new RunIoCalibrationJobTask(), ContextKey.SERVER_IDS).andThen(new WaitNode());
        }
        // Server processes are restarted and awaited before agents are activated and server, zone,
        // cluster and tenant metadata are refreshed.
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

        // obshell is started on the new servers only when the check on all of the cluster's
        // servers passes. The cluster status update comes last among the zone steps.
        templateBuilder
            .andThen(new StartObShellTask(), ContextKey.SERVER_IDS, obShellManager.isCEWithAllServersIncluded(
                clusterEntity.getId()))
            .andThen(new WaitNode())
            .andThen(new UpdateObClusterStatusTask());

        // Replica expansion is appended after the cluster status update, so tenant replicas are
        // submitted only once the new zones and servers are in place. It gets the distinct tenant
        // names plus every replica request serialized as JSON.
        if (expandAllTenantReplica) {
            List<String> tenantNameList = paramList.stream()
                .filter(zoneParam -> CollectionUtils.isNotEmpty(zoneParam.getAddReplicaParams()))
                .flatMap(zoneParam -> zoneParam.getAddReplicaParams().stream())
                .map(AddReplicaParam::getTenantName)
                .distinct()
                .collect(Collectors.toList());
            context.putList(ContextKey.TENANT_NAMES, tenantNameList);

            List<AddReplicaParam> addReplicaParamList = paramList.stream()
                .filter(zoneParam -> CollectionUtils.isNotEmpty(zoneParam.getAddReplicaParams()))
                .flatMap(addZoneParam -> addZoneParam.getAddReplicaParams().stream())
                .collect(Collectors.toList());
            context.put(ContextKey.ADD_REPLICA_PARAMS_JSON, JsonUtils.toJsonString(addReplicaParamList));
            templateBuilder.andThen(new SubmitAddTenantReplicaTask(), ContextKey.TENANT_NAMES);
        }

        Template template = templateBuilder.build();
        // One OB_ZONE tag per new zone, so the submitted task can be found under each zone's name.
        List<TaskTag> tags = zoneNameList.stream()
            .map(zoneName -> TaskTag.builder().objectType(TaskObjectType.OB_ZONE).objectName(zoneName).build())
            .collect(Collectors.toList());
        return taskInstanceManager.submitManualTask(template, context, tags);
    }

    /**
     * Requires identical startup parameters across zones, because one parameter string is used for
     * every new server. For example, two zones with equal maps give 1 distinct map and pass, while
     * a difference gives 2 and fails. An overselling factor above 100 is added as
     * resource_hard_limit, so a factor of 150 adds resource_hard_limit=150. The zone parameters
     * are then merged with the cluster's stored startup parameters.
     */
    private ObStartupParameters getStartupParameters(ObClusterEntity clusterEntity, List<AddZoneParam> paramList) {
        long count = paramList.stream()
            .map(AddZoneParam::getStartupParameters)
            .map(ObStartupParameters::toMap)
            .distinct()
            .count();
        ExceptionUtils.unExpected(count <= 1, "All zone startup parameters need to be consistent.");

        ObStartupParameters startupParameters = paramList.get(0).getStartupParameters();
        Integer oversellingFactor = clusterResourceService.getOversellingFactor(clusterEntity.getId());
        if (oversellingFactor > 100) {
            ObStartupParameters oversellingFactorParam = ObStartupParameters.of(
                Standard.apply(new ObParameterParam(), it -> {
                    it.setName("resource_hard_limit");
                    it.setValue(String.valueOf(oversellingFactor));
                }));
            startupParameters = startupParameters.merge(oversellingFactorParam);
        }

        ObStartupParameters clusterStartupParameters = ObStartupParameters
            .fromMap(clusterEntity.getStartupParameters());
        return clusterStartupParameters.merge(startupParameters);
    }

    /**
     * When single-IDC-per-zone is enabled, the host's IDC must match the zone's IDC name exactly.
     * The host must also pass the general availability check and have exactly the zone's
     * architecture. Each failing check reports the host's inner IP.
     */
    private void validateHost(Long hostId, String idcName, String architecture) {
        Host host = hostService.findHost(hostId);
        if (propertyManager.isSingleIdcForZoneEnabled()) {
            ExceptionUtils.illegalArgs(StringUtils.equals(idcName, host.getIdcName()),
                ErrorCodes.COMPUTE_HOST_IDC_NOT_MATCH_ZONE, host.getInnerIpAddress());
        }
        ObConstraints.checkHostAvailableForOb(host);

        ExceptionUtils.illegalArgs(StringUtils.equals(architecture, host.getArchitecture()),
            ErrorCodes.OB_CLUSTER_HOST_ARCH_NOT_MATCH, host.getInnerIpAddress());
    }

    /**
     * The zone name must be new in this cluster. The package OS must be valid and the IDC must
     * resolve. Every host must pass validateHost, have the cluster's run user, and lie in the
     * cluster's VPC, and an install package must exist for the zone's architecture and OS.
     */
    private void validateAddZoneParam(ObClusterEntity clusterEntity, AddZoneParam param) {
        ExceptionUtils.illegalArgs(clusterDaoManager.isZoneNotExist(clusterEntity.getId(), param.getName()),
            ErrorCodes.OB_ZONE_NAME_ALREADY_EXISTS, clusterEntity.getId(), param.getName());
        ClusterOperationUtils.validatePackageOperatingSystem(param.getPackageOperatingSystem());
        Idc idc = idcService.nullSafeGetIdc(param.getIdcName());

        // validate the hosts of the server belong to the same idc
        String architecture = param.getArchitecture();
        param.getServers().forEach(hostId -> validateHost(hostId, idc.getName(), architecture));
        String runUser =
            ClusterAttributesHelper.getClusterAttributesFromObCluster(clusterEntity).getOperatingSystemUser();
        hostService.validateUserExistsOnHosts(param.getServers(), runUser);
        validateRpm(clusterEntity, param.getArchitecture(), param.getPackageOperatingSystem());
        VpcHostUtils.validateHostsAllInVpc(clusterEntity.getVpc().getId(), param.getServers());
    }

    /**
     * Standalone clusters only need the conversion package lookup, whose return value is unused,
     * so only the checks it performs matter. Other clusters need the named package to exist in the
     * package store. Shared-storage mode uses a different package name that ignores the edition.
     */
    private void validateRpm(ObClusterEntity clusterEntity, String arch, String packageOperatingSystem) {
        String editionName = ClusterOperationHelper.getEditionName(clusterEntity);
        ObVersion obVersion = ClusterOperationUtils.getFullVersionFromObServer(clusterEntity);
        if (ClusterMode.STANDALONE.equals(clusterEntity.getClusterMode())) {
            ClusterOperationUtils.getStandaloneToDistributedRpm(obVersion, arch, packageOperatingSystem);
        } else {
            String rpmName = ClusterMode.DISTRIBUTED_SHARED_STORAGE.equals(clusterEntity.getClusterMode()) ?
                ClusterOperationUtils.getAiRpmName(obVersion, arch, packageOperatingSystem) :
                ClusterOperationUtils.getRpmName(obVersion, arch, editionName, packageOperatingSystem);
            if (!softwarePackageService.isPackageExist(rpmName)) {
                throw ExceptionUtils.newException(BadRequestException.class,
                    ErrorCodes.FILE_PACKAGE_NOT_EXIST, rpmName);
            }
        }
    }

    /**
     * Deletion is allowed from the listed statuses, including DELETED, and only on a cluster that
     * is not read-only. The live cluster is then queried, and any unit in the zone, used or
     * unused, blocks the deletion.
     */
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "ob-zone-", key = "#clusterId + '#' + #zoneName")
    public TaskInstance deleteZone(Long clusterId, String zoneName) {
        ObZoneEntity zoneEntity = findObZoneEntity(clusterId, zoneName);
        ClusterValidateUtils.checkNotReadOnly(zoneEntity.getCluster());
        validateStatus(zoneEntity, Arrays.asList(ObZoneStatus.RUNNING, ObZoneStatus.STOPPED,
            ObZoneStatus.UNAVAILABLE, ObZoneStatus.SERVICE_STOPPED, ObZoneStatus.DELETED));
        ResourceOperator operator = userObOperatorFactory.createResourceOperator(clusterId);
        ListUnitInput input = ListUnitInput.builder().zone(zoneName).build();
        // Units filtered to this zone by the cluster itself. One is enough to refuse the request.
        List<ObUnit> unitList = operator.listUnit(input);
        if (CollectionUtils.isNotEmpty(unitList)) {
            throw new UnexpectedException(ErrorCodes.OB_ZONE_STILL_HAS_UNIT, zoneName);
        }
        // Unused units are listed cluster-wide and filtered here by zone name, because that
        // listing takes no zone filter.
        unitList = operator.listUnusedUnit().stream()
            .filter(unit -> zoneName.equals(unit.getZone())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(unitList)) {
            throw new UnexpectedException(ErrorCodes.OB_ZONE_STILL_HAS_UNIT, zoneName);
        }
        // Statuses are written only after the unit checks pass, so a refused request leaves the
        // cluster and zone untouched.
        prepareStatus(zoneEntity, ObZoneStatus.DELETING);
        String clusterName = zoneEntity.getCluster().getName();
        Long obClusterId = zoneEntity.getCluster().getObClusterId();
        String obVersion = zoneEntity.getCluster().getObVersion();
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, Long.toString(clusterId));
        context.put(ContextKey.CLUSTER_NAME, clusterName);
        context.put(ContextKey.OB_CLUSTER_ID, String.valueOf(obClusterId));
        context.put(ContextKey.ZONE_NAME, zoneName);
        // Every server row of the zone is included here, with no deleted-status filter, unlike
        // buildContext.
        List<String> allHostIds =
            zoneEntity.getServers().stream().map(ObServerEntity::getHostId).map(String::valueOf).collect(
                Collectors.toList());
        List<String> serverIds =
            zoneEntity.getServers().stream().map(ObServerEntity::getId).map(String::valueOf).collect(Collectors.toList());
        context.putList(ContextKey.HOST_IDS, allHostIds);
        context.putList(ContextKey.SERVER_IDS, serverIds);
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.OB_CLUSTER.name());
        context.put(ContextKey.SERVICE_NAME, ClusterOperationUtils
            .buildHostServiceName(clusterName, obClusterId));
        context.put(ContextKey.SERVICE_VERSION, obVersion);
        // RUNNING is recorded both as the former and as the target cluster status, for the
        // status-restoring tasks that read these keys.
        context.put(ContextKey.FORMER_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.PRIMARY_ROOT_SYS_PASSWORD,
            credentialService.acquireObPassword(clusterName, "sys",
                TenantMode.MYSQL.getSuperUser()));
        // The cluster is loaded by id to supply attributes and cluster mode for the context and
        // for the shared-storage decision.
        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        ClusterAttributesHelper.putAttributesInContext(context, obClusterEntity.getAttributesJson(),
            obClusterEntity.getClusterMode());
        boolean isSharedStorage = ClusterMode.DISTRIBUTED_SHARED_STORAGE.equals(obClusterEntity.getClusterMode());
        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder.operationTaskName(ObOperationTaskType.DELETE_OB_ZONE);
        templateBuilder.addNode(new PrepareDeleteObZoneTask());
        // A zone with no servers only needs the zone stopped, its shared-storage destination
        // dropped in that mode, and the zone deleted.
        if (CollectionUtils.isEmpty(zoneEntity.getServers())) {
            templateBuilder
                .andThen(new StopObZoneTask())
                .andThen(new DropSharedStorageDestTask(), isSharedStorage)
                .andThen(new DeleteObZoneTask());
        } else {
            // With servers, CPU cores are unbound first. Servers are then prepared, the zone is
            // stopped, and servers are deleted and awaited before agents are deactivated, hosts
            // cleaned, the zone deleted, hosts released and agent config cleared.
            cpuCoreBindService.appendObCpuBindCoreSubTasks(clusterId, context, templateBuilder,
                BindCoreOperationType.UNBIND, zoneName);
            boolean isCEWithAllServersIncluded = obShellManager.isCEWithAllServersIncluded(clusterId);
            templateBuilder
                .andThen(new StopObShellTask(), ContextKey.SERVER_IDS, isCEWithAllServersIncluded)
                .andThen(new PrepareDeleteObServerTask(), ContextKey.SERVER_IDS)
                .andThen(new StopObZoneTask())
                .andThen(new DeleteObServerTask(), ContextKey.SERVER_IDS)
                .andThen(new WaitObServerDeleteTask())
                .andThen(new DeleteOcsAgentServerTask(), ContextKey.SERVER_IDS, isCEWithAllServersIncluded)
                .andThen(new WaitNode())
                .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new CleanObServerTask(), ContextKey.HOST_IDS)
                .andThen(new DropSharedStorageDestTask(), isSharedStorage)
                .andThen(new DeleteObZoneTask())
                .andThen(new UnReserveHostTask())
                .andThen(new ClearAgentConfigTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode());
        }
        // Tail shared by both branches: zone metadata is removed, cluster info is synced and the
        // cluster status is restored.
        templateBuilder
            .andThen(new DeleteObZoneInfoTask())
            .andThen(new SyncClusterInfoTask())
            .andThen(new UpdateObClusterStatusTask())
            .build();
        Template template = templateBuilder.build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Starts a zone that is STOPPED or SERVICE_STOPPED. Server processes are started and awaited
     * before the zone itself is started. CPU cores are bound only after cluster info has been
     * synced, and obshell is started at the end when the check passes.
     */
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "ob-zone-", key = "#clusterId + '#' + #zoneName")
    public TaskInstance startZone(Long clusterId, String zoneName) {
        ObZoneEntity zoneEntity = findObZoneEntity(clusterId, zoneName);
        validateStatus(zoneEntity, Arrays.asList(ObZoneStatus.STOPPED, ObZoneStatus.SERVICE_STOPPED));
        prepareStatus(zoneEntity, ObZoneStatus.STARTING);
        Context context = buildContext(clusterId, zoneEntity);
        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder
            .operationTaskName(ObOperationTaskType.START_OB_ZONE)
            .addNode(new PrepareStartObZoneTask());
        // Server steps are added only when the zone has servers. An empty zone just has its
        // zone-level start and status steps.
        if (CollectionUtils.isNotEmpty(zoneEntity.getServers())) {
            templateBuilder
                .andThen(new PrepareStartObServerTask(), ContextKey.SERVER_IDS)
                .andThen(new WaitNode());
            appendPrepareCgroupEnvIfNecessary(zoneEntity, context, templateBuilder);
            templateBuilder
                .andThen(new StartObServerProcessTask(), ContextKey.SERVER_IDS)
                .andThen(new WaitObServerActiveTask())
                .andThen(new ActiveAgentModuleTask(), ContextKey.SERVER_IDS)
                .andThen(new SetObServerProcessOomScoreAdjTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateObServerStatusTask(), ContextKey.SERVER_IDS);
        }
        templateBuilder
            .andThen(new StartObZoneTask())
            .andThen(new UpdateObZoneStatusTask())
            .andThen(new SyncClusterInfoTask());
        cpuCoreBindService.appendObCpuBindCoreSubTasks(clusterId, context, templateBuilder,
            BindCoreOperationType.BIND, zoneName);
        Template template = templateBuilder.andThen(new StartObShellTask(), ContextKey.SERVER_IDS,
            obShellManager.isCEWithAllServersIncluded(zoneEntity.getCluster().getId()))
            .andThen(new WaitNode())
            .andThen(new UpdateObClusterStatusTask())
            .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * The cgroup setup needs cluster attributes and the version in the context, which buildContext
     * does not add, so both are added only when the node is appended.
     */
    private void appendPrepareCgroupEnvIfNecessary(ObZoneEntity zoneEntity, Context context,
        TemplateBuilder templateBuilder) {
        ObClusterEntity cluster = zoneEntity.getCluster();
        if (ObSdkUtils.enableCGroupEnvTask(cluster.getObVersion(), propertyManager.getCGroupMinObVersion())) {
            ClusterAttributesHelper
                .putAttributesInContext(context, cluster.getAttributesJson(), cluster.getClusterMode());
            context.put(ContextKey.OB_VERSION, cluster.getObVersion());
            templateBuilder.andThen(new PrepareCGroupEnvTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode());
        }
    }

    /**
     * Stops a zone that is RUNNING, UNAVAILABLE or SERVICE_STOPPED, after the stop-zone
     * constraints, the degraded-tenant check and the connection check pass. The zone is stopped in
     * the cluster before its server processes. When freezeServer is false, both FreezeObServerTask
     * and the WaitNode before it are left out.
     */
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "ob-zone-", key = "#clusterId + '#' + #zoneName")
    public TaskInstance stopZone(Long clusterId, String zoneName, Boolean freezeServer) {
        ObZoneEntity zoneEntity = findObZoneEntity(clusterId, zoneName);
        validateStatus(zoneEntity,
            Arrays.asList(ObZoneStatus.RUNNING, ObZoneStatus.UNAVAILABLE, ObZoneStatus.SERVICE_STOPPED));
        ObConstraints.validateStopZoneCondition(zoneEntity.getCluster(), Collections.singletonList(zoneName));
        obClusterOperationChecker.checkStopZoneIfTenantDegraded(zoneEntity.getCluster(), Lists.newArrayList(
            zoneEntity.getName()));
        validateConnection(clusterId);
        prepareStatus(zoneEntity, ObZoneStatus.STOPPING);
        Context context = buildContext(clusterId, zoneEntity);
        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder
            .operationTaskName(ObOperationTaskType.STOP_OB_ZONE)
            .addNode(new PrepareStopObZoneTask())
            .andThen(new StopObZoneTask());
        if (CollectionUtils.isNotEmpty(zoneEntity.getServers())) {
            templateBuilder
                .andThen(new PrepareStopObServerProcessTask(), ContextKey.SERVER_IDS)
                .andThen(new WaitNode(), freezeServer)
                .andThen(new FreezeObServerTask(), ContextKey.SERVER_IDS, freezeServer)
                .andThen(new WaitNode())
                .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode());
            // obShell is stopped only when the check on all servers passes, and before the
            // processes are stopped. Server statuses are updated last.
            templateBuilder.andThen(new StopObShellTask(), ContextKey.SERVER_IDS,
                    obShellManager.isCEWithAllServersIncluded(clusterId))
                .andThen(new WaitNode())
                .andThen(new StopObServerProcessTask(), ContextKey.SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateObServerStatusTask(), ContextKey.SERVER_IDS);
        }
        Template template = templateBuilder
            .andThen(new UpdateObZoneStatusTask())
            .andThen(new SyncClusterInfoTask())
            .andThen(new UpdateObClusterStatusTask())
            .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Accepts the same statuses and runs the same checks as stopZone, then chains a stop and a
     * start. The zone is stopped, and its processes are optionally frozen, then stopped. cgroup
     * setup comes next if the version allows, then the processes are started and awaited. Only
     * after that is the zone started again and CPU cores bound.
     */
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "ob-zone-", key = "#clusterId + '#' + #zoneName")
    public TaskInstance restartZone(Long clusterId, String zoneName, Boolean freezeServer) {
        ObZoneEntity zoneEntity = findObZoneEntity(clusterId, zoneName);
        validateStatus(zoneEntity,
            Arrays.asList(ObZoneStatus.RUNNING, ObZoneStatus.UNAVAILABLE, ObZoneStatus.SERVICE_STOPPED));
        ObConstraints.validateStopZoneCondition(zoneEntity.getCluster(), Collections.singletonList(zoneName));
        obClusterOperationChecker.checkStopZoneIfTenantDegraded(zoneEntity.getCluster(), Lists.newArrayList(
            zoneEntity.getName()));
        validateConnection(clusterId);
        prepareStatus(zoneEntity, ObZoneStatus.RESTARTING);
        Context context = buildContext(clusterId, zoneEntity);
        TemplateBuilder templateBuilder = new TemplateBuilder();
        templateBuilder
            .operationTaskName(ObOperationTaskType.RESTART_OB_ZONE)
            .addNode(new PrepareRestartObZoneTask())
            .andThen(new StopObZoneTask());

        if (CollectionUtils.isNotEmpty(zoneEntity.getServers())) {
            templateBuilder
                .andThen(new PrepareRestartObServerTask(), ContextKey.SERVER_IDS)
                .andThen(new WaitNode(), freezeServer)
                .andThen(new FreezeObServerTask(), ContextKey.SERVER_IDS, freezeServer)
                .andThen(new WaitNode())
                .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new StopObServerProcessTask(), ContextKey.SERVER_IDS)
                .andThen(new WaitNode());
            appendPrepareCgroupEnvIfNecessary(zoneEntity, context, templateBuilder);
            templateBuilder
                .andThen(new StartObServerProcessTask(), ContextKey.SERVER_IDS)
                .andThen(new WaitObServerActiveTask())
                .andThen(new ActiveAgentModuleTask(), ContextKey.SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new SetObServerProcessOomScoreAdjTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateObServerStatusTask(), ContextKey.SERVER_IDS);
        }
        templateBuilder.andThen(new StartObZoneTask())
            .andThen(new UpdateObZoneStatusTask())
            .andThen(new SyncClusterInfoTask());
        cpuCoreBindService.appendObCpuBindCoreSubTasks(clusterId, context, templateBuilder,
            BindCoreOperationType.BIND, zoneName);
        Template template =
            templateBuilder.andThen(
                new StartObShellTask(), ContextKey.SERVER_IDS, obShellManager
                    .isCEWithAllServersIncluded(zoneEntity.getCluster().getId()))
                .andThen(new WaitNode())
                .andThen(new UpdateObClusterStatusTask())
                .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Moves zones to another IDC without a task and without a lock or status check. Metadata for
     * the zones and their hosts is updated first, and every tenant's primary zone is then checked
     * against the new zone-to-region map. The live zones are altered last. The method is
     * transactional with rollbackFor Exception, so an exception from the check or from alterZone
     * rolls back the metadata updates made here.
     */
    @Transactional(rollbackFor = Exception.class)
    public void modifyZoneIdc(Long clusterId, ModifyZoneIdcParam param) {
        Long newIdcId = param.getIdcId();
        Idc idc = idcService.nullSafeGetIdc(newIdcId.longValue());
        log.info("begin to modify cluster Zone, cluster id: {}", clusterId);
        String newIdcName = idc.getName();
        String newRegionName = idc.getRegionName();
        List<String> zoneNames = param.getZoneName();
        // Host ids are read before the zone update, so the hosts of exactly these zones get the
        // new IDC id.
        List<Long> hostIds = obServerRepository.getHostIdsByClusterIdAndZoneNames(clusterId, zoneNames);
        obZoneRepository.updateObZone(clusterId, newIdcId, zoneNames);
        hostRepository.updateHostIdcId(hostIds, newIdcId);

        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        List<ObTenantEntity> tenantList = cluster.getTenants();
        Map<String, String> zone2RegionMap = clusterMetaInfoService.clusterZone2RegionMap(cluster);
        // Only the changed zones take the new region, and every other zone keeps its current
        // region. For example, moving z2 to region rB turns {z1: rA, z2: rA} into {z1: rA, z2:
        // rB}.
        zoneNames.forEach(zone -> zone2RegionMap.put(zone, newRegionName));
        PrimaryZoneRegionChecker primaryZoneRegionChecker = new PrimaryZoneRegionChecker(zone2RegionMap);
        // Each tenant's primary zone is checked under its own locality against the updated map,
        // before any change is made on the cluster.
        tenantList.forEach(tenant -> primaryZoneRegionChecker
            .withLocality(tenant.getLocality())
            .checkPrimaryZone(tenant.getPrimaryZone()));

        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);
        // Each zone is altered one by one with the new region and IDC name.
        for (String zoneName : zoneNames) {
            operator.alterZone(zoneName, newRegionName, newIdcName);
        }
    }

    /**
     * The cluster is checked first, so a missing cluster and a missing zone are reported
     * separately.
     */
    private ObZoneEntity findObZoneEntity(Long clusterId, String zoneName) {
        clusterDaoManager.nullSafeGetCluster(clusterId);
        return clusterDaoManager.nullSafeGetZone(clusterId, zoneName);
    }

    /**
     * Shared context for start, stop and restart. Server ids leave out servers marked deleted,
     * while host ids cover every server of the zone, so the two lists can differ in length. Both
     * cluster statuses are set to RUNNING, and the sys password and library path are added for
     * tasks that reach the servers.
     */
    private Context buildContext(Long clusterId, ObZoneEntity zoneEntity) {
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, Long.toString(clusterId));
        context.put(ContextKey.ZONE_NAME, zoneEntity.getName());
        context.put(ContextKey.CLUSTER_NAME, zoneEntity.getCluster().getName());
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.OB_CLUSTER.name());
        context.put(ContextKey.SERVICE_NAME, ClusterOperationUtils.buildHostServiceName(zoneEntity.getCluster()));
        List<String> serverIds =
            zoneEntity.getServers().stream().filter(ObServerEntity::isNotDeleted)
                .map(ObServerEntity::getId).map(String::valueOf).collect(Collectors.toList());
        List<String> hostIds =
            zoneEntity.getServers().stream().map(ObServerEntity::getHostId).map(String::valueOf).collect(
                Collectors.toList());
        context.putList(ContextKey.SERVER_IDS, serverIds);
        context.putList(ContextKey.HOST_IDS, hostIds);
        context.put(ContextKey.FORMER_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.PRIMARY_ROOT_SYS_PASSWORD, credentialService.acquireObPassword(
            zoneEntity.getCluster().getName(), "sys", TenantMode.MYSQL.getSuperUser()));
        JvmEnvServiceHelper.setLdLibraryPathContext(context, zoneEntity.getCluster().getObVersion(), clusterId);
        return context;
    }

    /**
     * Its result is discarded; it is called only for the checks made while obtaining an operator
     * for the cluster.
     */
    private void validateConnection(Long clusterId) {
        userObOperatorFactory.tryGetObOperator(clusterId);
    }

    private void validateStatus(ObZoneEntity entity, ObZoneStatus status) {
        validateStatus(entity, Collections.singletonList(status));
    }

    /**
     * Passes only when the zone's status is in the allowed list and its cluster is RUNNING, so a
     * cluster already OPERATING refuses a new zone operation.
     */
    private void validateStatus(ObZoneEntity entity, List<ObZoneStatus> status) {
        ClusterValidateUtils.validateZoneStatusIn(entity, status);
        ClusterValidateUtils.validateClusterStatusEquals(entity.getCluster(), ObClusterStatus.RUNNING);
    }

    /**
     * The cluster is set to OPERATING before the zone gets its transitional status. Both writes
     * join the caller's transaction, so they are rolled back if building or submitting the task
     * fails.
     */
    private void prepareStatus(ObZoneEntity entity, ObZoneStatus status) {
        clusterDaoManager.updateCluster(entity.getCluster().getId(), ObClusterStatus.OPERATING);
        clusterDaoManager.updateZone(entity.getCluster().getId(), entity.getName(), status);
    }

}
