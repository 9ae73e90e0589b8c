/*
 * Manages arbitration services on hosts. The lifecycle operations (create, stop, start, restart,
 * upgrade, delete) check the stored status first. They then write an in-progress status and submit
 * a chain of task steps to the task engine, passing ids and the target status through a shared
 * Context. Read paths map stored entities to models and attach tags, the running operation task
 * and a status analysis. Take-over inspects the live observer process on a host through the agent
 * and finds the clusters that already point at it. It then registers the service in metadata.
 * Move-out reverses that registration without touching the process.
 */
package com.veldevel.ocp.obops.internal.arbitration;

import com.veldevel.ocp.ai.ScenarioAnalyzer;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.common.idempotent.Idempotent;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObParameterType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nFieldResolver;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.info.EditionParser;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationParameterEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationParameterRepository;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.acl.model.ResourceArrayList;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.tag.TagHelper;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.model.TagResourceMapping;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.util.rpm.RpmUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.file.CheckDirEmptyResult;
import com.veldevel.ocp.executor.model.file.request.CheckDirEmptyRequest;
import com.veldevel.ocp.executor.model.ob.GetObVersionInfoResult;
import com.veldevel.ocp.executor.model.ob.request.GetObUpgradeDepFileRequest;
import com.veldevel.ocp.executor.model.ob.request.GetObVersionRequest;
import com.veldevel.ocp.executor.model.process.GetProcessInfoResult;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.executor.model.system.UserInfo;
import com.veldevel.ocp.executor.model.system.request.CheckUserExistsRequest;
import com.veldevel.ocp.obops.arbitration.ArbitrationOperationHandler;
import com.veldevel.ocp.obops.arbitration.ArbitrationService;
import com.veldevel.ocp.obops.arbitration.helper.ArbitrationVersionUtils;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationParameterInfo;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationStatusPromptPayload;
import com.veldevel.ocp.obops.arbitration.model.RelatedCluster;
import com.veldevel.ocp.obops.arbitration.param.ArbitrationStatusAnalyzeParam;
import com.veldevel.ocp.obops.arbitration.param.CreateArbitrationServiceParam;
import com.veldevel.ocp.obops.arbitration.param.StartArbitrationRequest;
import com.veldevel.ocp.obops.arbitration.param.StopArbitrationRequest;
import com.veldevel.ocp.obops.arbitration.param.TakeOverArbitrationParam;
import com.veldevel.ocp.obops.arbitration.param.TakeOverArbitrationPreCheckResult;
import com.veldevel.ocp.obops.arbitration.param.UpgradeArbitrationServiceParam;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.internal.arbitration.helper.ArbitrationMonitorPortUtils;
import com.veldevel.ocp.obops.internal.arbitration.helper.ArbitrationOperationHelper;
import com.veldevel.ocp.obops.internal.arbitration.helper.ArbitrationOperationUtils;
import com.veldevel.ocp.obops.internal.cluster.ClusterOperationServiceImpl;
import com.veldevel.ocp.obops.internal.cluster.ObUpgradeDepService;
import com.veldevel.ocp.obops.parameter.param.ObParameterParam;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObArbitrationService;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.business.arbitration.BeginUpgradeArbitrationTask;
import com.veldevel.ocp.service.task.business.arbitration.CleanArbitrationStatusRecordTask;
import com.veldevel.ocp.service.task.business.arbitration.DeleteArbitrationServiceInfoTask;
import com.veldevel.ocp.service.task.business.arbitration.InstallArbitrationRpmTask;
import com.veldevel.ocp.service.task.business.arbitration.MakeDirForArbitrationTask;
import com.veldevel.ocp.service.task.business.arbitration.PrepareCreateArbitrationServiceTask;
import com.veldevel.ocp.service.task.business.arbitration.PrepareDeleteArbitrationServiceTask;
import com.veldevel.ocp.service.task.business.arbitration.PrepareRestartArbitrationServiceTask;
import com.veldevel.ocp.service.task.business.arbitration.PrepareStartArbitrationServiceTask;
import com.veldevel.ocp.service.task.business.arbitration.PrepareStopArbitrationServiceTask;
import com.veldevel.ocp.service.task.business.arbitration.PrepareUpgradeArbitrationServiceTask;
import com.veldevel.ocp.service.task.business.arbitration.ReserveArbitrationHostTask;
import com.veldevel.ocp.service.task.business.arbitration.StartArbitrationServiceTask;
import com.veldevel.ocp.service.task.business.arbitration.StopArbitrationServiceTask;
import com.veldevel.ocp.service.task.business.arbitration.UninstallArbitrationServiceTask;
import com.veldevel.ocp.service.task.business.arbitration.UpdateArbitrationGroupVersionTask;
import com.veldevel.ocp.service.task.business.arbitration.UpdateArbitrationServiceInfoTask;
import com.veldevel.ocp.service.task.business.arbitration.UpdateArbitrationServiceStatusTask;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import reactor.core.publisher.Flux;

/**
 * Spring service whose public methods are reached through the ArbitrationService interface, so the
 * transaction, lock and idempotency annotations on them take effect only on calls made through the
 * container proxy. Calls between methods of this class, such as tagResource calling
 * getArbitrationService, run inside the caller's transaction.
 */
@Service
@Slf4j
public class ArbitrationServiceImpl implements ArbitrationService {

    /**
     * Used with find() on a process start command. It accepts text containing "observer" followed
     * later by "-m", whitespace and "arbitration", where "arbitration" ends the command or is
     * followed by whitespace. For example "/x/bin/observer -p 2882 -m arbitration" and "observer
     * -m  arbitration -d" match, but "observer -m arbitration2" does not, because "2" is neither
     * whitespace nor the end.
     */
    private static final Pattern ARBITRATION_MODE = Pattern.compile(".*observer.*?-m\\s+arbitration($|\\s+.*)");

    @Resource
    private TaskInstanceManager taskInstanceManager;

    @Resource
    private HostServiceManager hostServiceManager;

    @Resource
    private TenantDaoManager tenantDaoManager;

    @Resource
    private ArbitrationDaoManager arbitrationDaoManager;

    @Resource
    private ArbitrationServiceRepository arbitrationServiceRepository;

    @Resource
    private SystemObOperatorFactory obOperatorFactory;

    @Resource
    private RemoteExecutorFactory remoteExecutorFactory;

    @Resource
    private ArbitrationOperationHandler arbitrationOperationHandler;

    @Resource
    private ClusterOperationServiceImpl clusterOperationService;

    @Resource
    private PropertyManager propertyManager;

    /**
     * Looks up a task instance currently operating on a service, so list and detail views can show
     * which task holds it.
     */
    @Resource
    private ArbitrationServiceOperationTaskFinder arbitrationServiceOperationTaskFinder;

    /**
     * Produces the optional status analysis shown on models and the diagnosis fed into the AI
     * status analysis.
     */
    @Resource
    private ArbitrationServiceStatusAnalyzeService arbitrationServiceStatusAnalyzeService;

    /**
     * Catalogue of known arbitration startup parameters, each with the minimum version that
     * supports it and its type.
     */
    @Resource
    private ArbitrationParameterRepository parameterRepository;

    @Resource
    private TagService tagService;

    @Resource
    private I18nService i18nService;

    @Resource
    private I18nFieldResolver i18nFieldResolver;

    @Resource
    private ClusterDaoManager clusterDaoManager;

    @Resource
    private ObUpgradeDepService obUpgradeDepService;

    @Resource
    private OrganizationResourceManager organizationResourceManager;

    @Resource
    private ArbitrationOperationHelper arbitrationOperationHelper;

    @Resource
    private ResourceFilterHelper resourceFilterHelper;

    /**
     * Turns a filled prompt payload into the server-sent event stream returned by
     * analyzeArbitrationServiceStatus.
     */
    @Resource
    private ScenarioAnalyzer scenarioAnalyzer;

    /**
     * The distributed lock keyed on the host id serializes concurrent creations on one host, so
     * two requests cannot both pass the install-path and port checks for the same host. Because
     * the entity save and the task submission share one transaction, a failure in any later check
     * or in submission rolls back the saved row.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "create-arbitration-service-", key = "#param.hostId")
    @Idempotent
    public TaskInstance createArbitrationService(CreateArbitrationServiceParam param) {
        log.info("Begin to create arbitration service, host:{}", param.getHostId());

        // A host that already carries an OB cluster service is rejected; the host entity is loaded
        // first because the later checks need its id and address.
        boolean obOnHost = hostServiceManager.isServiceOnHost(HostServiceType.OB_CLUSTER, param.getHostId());
        HostEntity hostEntity = hostServiceManager.nullSafeGet(param.getHostId());
        ExceptionUtils.require(!obOnHost, ErrorCodes.ARBITRATION_OB_SERVER_ON_HOST_NOT_ALLOWED);

        // Startup parameters are checked against the version parsed from the RPM name, before any
        // remote calls to the host.
        checkStartupParameters(param);
        // The default run user must be filled in before checkInstallPathAndPortNotOccupied, which
        // asks the agent whether this user exists on the host.
        if (StringUtils.isEmpty(param.getRunUser())) {
            param.setRunUser(this.propertyManager.getDefaultOperationOsUser());
        }
        // Validates the requested monitor port against every arbitration service already
        // registered on the same host.
        ArbitrationMonitorPortUtils.validateCreate(param, arbitrationDaoManager.listByHostId(hostEntity.getId()));
        checkInstallPathAndPortNotOccupied(hostEntity, param);

        ObVersion obVersion = RpmParser.getObVersion(param.getRpmName());
        ExceptionUtils.require(ObSdkUtils.versionAfter(obVersion.getShortVersion(), "4.1.0.0"),
                ErrorCodes.ARBITRATION_INVALID_OB_SERVER_VERSION, obVersion.getShortVersion());

        ArbitrationServiceEntity entity = ArbitrationOperationUtils.mapToEntity(param, hostEntity);
        // saveAndFlush assigns the generated id, which is needed for the organization registration
        // and the task context that follow.
        entity = arbitrationServiceRepository.saveAndFlush(entity);
        organizationResourceManager.addResourceForCurrentOrganization(ResourceType.ARBITRATION, entity.getId());

        // Every task step reads its inputs from this context; TARGET_ARBITRATION_STATUS is the
        // status the last step writes when the chain succeeds.
        Context context = new Context();
        context.put(ContextKey.HOST_ID, param.getHostId());
        context.put(ContextKey.ARBITRATION_SERVICE_ID, entity.getId());
        context.put(ContextKey.TARGET_ARBITRATION_STATUS, ArbitrationServiceStatus.RUNNING.name());
        context.put(ContextKey.RPM_NAME, param.getRpmName());
        context.put(ContextKey.ARBITRATION_CLOG_PATH, param.getClogSymbolicLinkPath());

        // Steps run in this order: prepare, reserve the host, install the RPM, create directories
        // (including the clog link path from the context), start the process and finally record
        // the target status.
        TemplateBuilder builder = new TemplateBuilder().name("Create arbitration service");
        builder.andThen(new PrepareCreateArbitrationServiceTask())
                .andThen(new ReserveArbitrationHostTask())
                .andThen(new InstallArbitrationRpmTask())
                .andThen(new MakeDirForArbitrationTask())
                .andThen(new StartArbitrationServiceTask())
                .andThen(new UpdateArbitrationServiceStatusTask());

        // The call returns as soon as the task is submitted; the service is actually installed and
        // started later by the task engine.
        return taskInstanceManager.submitManualTask(builder.build(), context);
    }

    @Override
    public ArbitrationServiceInfo getArbitrationService(Long id) {
        // Detail view: base fields from the entity, then the operating task and status analysis,
        // then tenants and degraded log streams, then tags for the service and its clusters.
        ArbitrationServiceEntity entity = arbitrationDaoManager.nullSafeGet(id);
        ArbitrationServiceInfo arbitrationService = ArbitrationOperationUtils.mapToModel(entity);
        attachOperatingTask(arbitrationService);
        arbitrationOperationHelper.attachTenantAndDegradedObLogStream(entity, arbitrationService);
        attachTags(Arrays.asList(arbitrationService));
        return arbitrationService;
    }

    @Override
    public Page<ArbitrationServiceInfo> listArbitrationServices(Long hostId, String keyword,
            List<ArbitrationServiceStatus> statusList, List<Long> tagList, Pageable pageable) {
        // Holds the id restriction for the query. It stays null for no restriction, becomes the
        // ids tagged with any of tagList, or becomes the accessible ids. When both apply, it
        // becomes their intersection; for example tagged ids [1, 2, 3] and accessible ids [2, 3,
        // 5] give [2, 3].
        Object o = null;
        if (CollectionUtils.isNotEmpty(tagList)) {
            o = tagService.findTagMappingByTagIdsAndResourceType(tagList, TagResourceType.ARBITRATION).stream()
                    .map(TagResourceMapping::getResourceId).collect(Collectors.toList());
        }
        ResourceArrayList accessibleResources = resourceFilterHelper.getAccessibleResources(ResourceType.ARBITRATION);
        // When the caller may see every arbitration resource, no access restriction is added and
        // only the tag filter, if any, applies.
        if (!accessibleResources.isAllResource()) {
            o = o == null ? accessibleResources :
                    new ArrayList<>(CollectionUtils.retainAll((Collection<Long>) o, accessibleResources));
        }
        // An empty or null keyword becomes "" and an empty status list becomes every status, so
        // the repository query always receives concrete values.
        keyword = StringUtils.isEmpty(keyword) ? "" : keyword;
        statusList = CollectionUtils.isEmpty(statusList) ? Arrays.asList(ArbitrationServiceStatus.values()) :
                statusList;
        // Two repository overloads exist: one without an id list when nothing restricts the ids,
        // and one that limits results to the ids held in o.
        Page<ArbitrationServiceEntity> arbitrationServices = (o == null) ?
                arbitrationServiceRepository.findAllByKeywordPageable(hostId, keyword, statusList, pageable) :
                arbitrationServiceRepository.findAllByKeywordPageable(hostId, keyword, statusList, (List<Long>) o,
                        pageable);
        Page<ArbitrationServiceInfo> page = arbitrationServices.map(ArbitrationOperationUtils::mapToModel);
        // Tags are set on the page content in place. attachOperatingTask then mutates and returns
        // the same instances, so the tags survive the second Page.map.
        attachTags(page.getContent());
        return page.map(this::attachOperatingTask);
    }

    /**
     * Uses two bulk lookups instead of one query per row: one for tags on the services and one for
     * tags on every cluster related to them. Services or clusters without any mapping get an empty
     * list, never null.
     */
    private void attachTags(List<ArbitrationServiceInfo> arbitrationServiceInfos) {
        List<Long> ids = arbitrationServiceInfos.stream().map(ArbitrationServiceInfo::getId)
                .collect(Collectors.toList());
        List<TagResourceMapping> arbitrationMappingList = tagService.findTagMappingByResourceIdAndType(ids,
                TagResourceType.ARBITRATION);
        // The helper is called only with a non-empty mapping list; otherwise an empty map makes
        // every lookup below fall back to an empty tag list.
        Map<Long, List<Tag>> resourceId2TagsMap =
                CollectionUtils.isNotEmpty(arbitrationMappingList) ? TagHelper.getResourceId2TagsMap(
                        arbitrationMappingList) :
                        Collections.emptyMap();
        for (ArbitrationServiceInfo arbitrationServiceInfo : arbitrationServiceInfos) {
            List<Tag> tags = resourceId2TagsMap.getOrDefault(arbitrationServiceInfo.getId(), Collections.emptyList());
            arbitrationServiceInfo.setTags(tags);
        }
        // A cluster related to several services appears once per service here; the resulting map
        // still has one entry per cluster id.
        List<Long> allClusterIds = arbitrationServiceInfos.stream()
                .flatMap(info -> info.getClusters().stream())
                .map(RelatedCluster::getId)
                .collect(Collectors.toList());
        List<TagResourceMapping> clusterMappingList = tagService.findTagMappingByResourceIdAndType(allClusterIds,
                TagResourceType.OB_CLUSTER);
        Map<Long, List<Tag>> clusterIdToTagsMap = CollectionUtils.isNotEmpty(clusterMappingList) ?
                TagHelper.getResourceId2TagsMap(clusterMappingList) :
                Collections.emptyMap();
        arbitrationServiceInfos.forEach(info -> {
            List<RelatedCluster> clusters = info.getClusters();
            clusters.forEach(cluster -> {
                cluster.setTags(clusterIdToTagsMap.getOrDefault(cluster.getId(), Collections.emptyList()));
            });
        });
    }

    /**
     * Only a RUNNING service may be stopped, and the degraded-tenant check refuses a stop while
     * tenants depend on it in a degraded state. The status is set to STOPPING in the same
     * transaction before submission, so a second operation sees STOPPING and fails checkStatusIn.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @Idempotent
    public TaskInstance stopArbitrationService(Long id, StopArbitrationRequest request) {
        log.info("Begin to stop arbitration service:{}", id);
        ArbitrationServiceEntity entity = arbitrationDaoManager.nullSafeGet(id);
        checkStatusIn(entity, Collections.singletonList(ArbitrationServiceStatus.RUNNING));
        arbitrationOperationHelper.checkNotDegradedTenant(id);

        Context context = new Context();
        context.put(ContextKey.ARBITRATION_SERVICE_ID, entity.getId());
        // The former status is passed to the task chain alongside the target status, so the steps
        // have both values available.
        context.put(ContextKey.FORMER_ARBITRATION_STATUS, entity.getStatus().name());
        context.put(ContextKey.TARGET_ARBITRATION_STATUS, ArbitrationServiceStatus.STOPPED.name());

        arbitrationDaoManager.updateArbitrationStatus(id, ArbitrationServiceStatus.STOPPING);
        TemplateBuilder builder = new TemplateBuilder().name("Stop arbitration service");
        builder.andThen(new PrepareStopArbitrationServiceTask())
                .andThen(new StopArbitrationServiceTask())
                .andThen(new UpdateArbitrationServiceStatusTask());
        return taskInstanceManager.submitManualTask(builder.build(), context);
    }

    /**
     * Only a STOPPED service may be started. Unlike stop, restart and upgrade, no degraded-tenant
     * check is made here.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @Idempotent
    public TaskInstance startArbitrationService(Long id, StartArbitrationRequest request) {
        log.info("Begin to start arbitration service:{}", id);
        ArbitrationServiceEntity entity = arbitrationDaoManager.nullSafeGet(id);
        checkStatusIn(entity, Collections.singletonList(ArbitrationServiceStatus.STOPPED));

        Context context = new Context();
        context.put(ContextKey.ARBITRATION_SERVICE_ID, entity.getId());
        context.put(ContextKey.FORMER_ARBITRATION_STATUS, entity.getStatus().name());
        context.put(ContextKey.TARGET_ARBITRATION_STATUS, ArbitrationServiceStatus.RUNNING.name());

        // STARTING is written before submission, so a repeated start request fails the STOPPED
        // status check.
        arbitrationDaoManager.updateArbitrationStatus(id, ArbitrationServiceStatus.STARTING);

        TemplateBuilder builder = new TemplateBuilder().name("Start arbitration service");
        builder.andThen(new PrepareStartArbitrationServiceTask())
                .andThen(new StartArbitrationServiceTask())
                .andThen(new UpdateArbitrationServiceStatusTask());
        return taskInstanceManager.submitManualTask(builder.build(), context);
    }

    /**
     * Restart accepts STOPPED, RUNNING and UNAVAILABLE. The degraded-tenant check is skipped for
     * UNAVAILABLE, so a service that is already unavailable can still be restarted.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance restartArbitrationService(Long id) {
        log.info("Begin to restart arbitration service:{}", id);
        ArbitrationServiceEntity entity = arbitrationDaoManager.nullSafeGet(id);
        checkStatusIn(entity,
                Arrays.asList(ArbitrationServiceStatus.STOPPED, ArbitrationServiceStatus.RUNNING,
                        ArbitrationServiceStatus.UNAVAILABLE));
        if (!ArbitrationServiceStatus.UNAVAILABLE.equals(entity.getStatus())) {
            arbitrationOperationHelper.checkNotDegradedTenant(id);
        }

        Context context = new Context();
        context.put(ContextKey.ARBITRATION_SERVICE_ID, entity.getId());
        context.put(ContextKey.FORMER_ARBITRATION_STATUS, entity.getStatus().name());
        context.put(ContextKey.TARGET_ARBITRATION_STATUS, ArbitrationServiceStatus.RUNNING.name());

        arbitrationDaoManager.updateArbitrationStatus(id, ArbitrationServiceStatus.RESTARTING);

        TemplateBuilder builder = new TemplateBuilder().name("Restart arbitration service");
        // The stop step runs even for a STOPPED service. Status records are cleaned after the new
        // process starts and before the final status is written.
        builder.andThen(new PrepareRestartArbitrationServiceTask())
                .andThen(new StopArbitrationServiceTask())
                .andThen(new StartArbitrationServiceTask())
                .andThen(new CleanArbitrationStatusRecordTask())
                .andThen(new UpdateArbitrationServiceStatusTask());

        return taskInstanceManager.submitManualTask(builder.build(), context);
    }

    /**
     * The group check runs before the status check, so a service sharing its group with others is
     * refused with the group error even when it is RUNNING. The upgrade RPM version is checked
     * against the current service, and the monitor port is validated for the target short version.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @Idempotent
    public TaskInstance upgradeArbitrationService(Long id, UpgradeArbitrationServiceParam param) {
        log.info("Begin to upgrade arbitration service:{}", id);

        ArbitrationServiceEntity entity = arbitrationDaoManager.nullSafeGet(id);
        boolean upgradeGroup = checkUpgradeGroup(entity);
        checkStatusIn(entity, Collections.singletonList(ArbitrationServiceStatus.RUNNING));
        arbitrationOperationHelper.checkNotDegradedTenant(id);

        String rpmName = param.getRpmName();
        ObVersion obVersion = RpmParser.getObVersion(rpmName);
        arbitrationOperationHelper.checkArbitrationUpgradeVersion(entity, obVersion);
        ArbitrationMonitorPortUtils.validateUpgradeMonitorPort(entity, obVersion.getShortVersion(), param.getMonitorPort(),
                arbitrationDaoManager.listByHostId(entity.getHost().getId()));

        Context context = new Context();
        context.put(ContextKey.RPM_NAME, param.getRpmName());
        context.put(ContextKey.TARGET_ARBITRATION_VERSION, obVersion.getFullVersion());
        context.put(ContextKey.ARBITRATION_SERVICE_ID, entity.getId());
        context.put(ContextKey.FORMER_ARBITRATION_STATUS, entity.getStatus().name());
        context.put(ContextKey.TARGET_ARBITRATION_STATUS, ArbitrationServiceStatus.RUNNING.name());
        context.put(ContextKey.ARBITRATION_INSTALL_PATH, entity.getInstallPath());
        // The monitor port goes into the context only when the caller supplied one; it is stored
        // as a string like the other context values.
        if (param.getMonitorPort() != null) {
            context.put(ContextKey.ARBITRATION_MONITOR_PORT, param.getMonitorPort().toString());
        }
        // The group id is passed only when checkUpgradeGroup found this service alone in its
        // group, which is also what enables the group-version step below.
        if (upgradeGroup) {
            context.put(ContextKey.ARBITRATION_SERVICE_GROUP_ID, entity.getArbitrationServiceGroup().getId());
        }

        arbitrationDaoManager.updateArbitrationStatus(id, ArbitrationServiceStatus.UPGRADING);

        TemplateBuilder builder = new TemplateBuilder().name("Upgrade arbitration service");
        // Order: stop the old process, begin the upgrade, install the new RPM, start, then persist
        // the new service info. After that the group version is updated only when upgradeGroup is
        // true, the status is written and the status records are cleaned.
        builder.andThen(new PrepareUpgradeArbitrationServiceTask())
                .andThen(new StopArbitrationServiceTask())
                .andThen(new BeginUpgradeArbitrationTask())
                .andThen(new InstallArbitrationRpmTask())
                .andThen(new StartArbitrationServiceTask())
                .andThen(new UpdateArbitrationServiceInfoTask())
                .andThen(new UpdateArbitrationGroupVersionTask(), upgradeGroup)
                .andThen(new UpdateArbitrationServiceStatusTask())
                .andThen(new CleanArbitrationStatusRecordTask());

        return taskInstanceManager.submitManualTask(builder.build(), context);
    }

    /**
     * Returns false for a service without a group and true for a group whose only member is this
     * service. A group with two or more services throws
     * ARBITRATION_SERVICE_IN_GROUP_UPGRADE_NOT_ALLOWED naming the service and the group.
     */
    private boolean checkUpgradeGroup(ArbitrationServiceEntity entity) {
        if (entity.getArbitrationServiceGroup() != null) {
            boolean upgradeGroup = arbitrationDaoManager.listByArbGroupId(entity.getArbitrationServiceGroup().getId())
                    .size() == 1;
            ExceptionUtils.require(upgradeGroup, ErrorCodes.ARBITRATION_SERVICE_IN_GROUP_UPGRADE_NOT_ALLOWED,
                    entity.getServiceName(), entity.getArbitrationServiceGroup().getName());
            return true;
        }
        return false;
    }

    /**
     * Deletion requires a settled status (RUNNING, STOPPED or UNAVAILABLE) and no related OB
     * clusters, so a service still serving a cluster cannot be removed here.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance deleteArbitrationService(Long id) {
        log.info("Begin to delete arbitration service:{}", id);
        ArbitrationServiceEntity entity = arbitrationDaoManager.nullSafeGet(id);

        checkStatusIn(entity, Arrays.asList(
                ArbitrationServiceStatus.RUNNING, ArbitrationServiceStatus.STOPPED, ArbitrationServiceStatus.UNAVAILABLE));
        ExceptionUtils.require(CollectionUtils.isEmpty(entity.getClusters()), ErrorCodes.ARBITRATION_HAVE_RELATED_OB_CLUSTER);

        Context context = new Context();
        context.put(ContextKey.ARBITRATION_SERVICE_ID, entity.getId());
        context.put(ContextKey.FORMER_ARBITRATION_STATUS, entity.getStatus().name());
        // The context is wrapped in an Argument so a concurrency of 5 can be set for the task run;
        // the other operations pass the bare context.
        Argument argument = new Argument(context);
        argument.setConcurrency(5);

        // DELETING is written before submission, so no other operation's status check passes while
        // the deletion runs.
        arbitrationDaoManager.updateArbitrationStatus(id, ArbitrationServiceStatus.DELETING);

        TemplateBuilder builder = new TemplateBuilder().name("Delete arbitration service");
        // The process is stopped before the package is uninstalled, and the metadata row is
        // deleted before the status records are cleaned.
        builder.andThen(new PrepareDeleteArbitrationServiceTask())
                .andThen(new StopArbitrationServiceTask())
                .andThen(new UninstallArbitrationServiceTask())
                .andThen(new DeleteArbitrationServiceInfoTask())
                .andThen(new CleanArbitrationStatusRecordTask());

        return taskInstanceManager.submitManualTask(builder.build(), argument);
    }

    @Override
    public List<ArbitrationParameterInfo> listArbitrationParameterInfos(String name, String version) {
        // All parameters are loaded and filtered in memory; with no name and no version the
        // predicate keeps every row.
        List<ArbitrationParameterEntity> allParameters = parameterRepository.findAll();
        Predicate<ArbitrationParameterEntity> predicate = p -> true;
        if (StringUtils.isNotEmpty(name)) {
            // String.contains makes this a case-sensitive substring match.
            predicate = predicate.and(p -> p.getName().contains(name));
        }
        if (StringUtils.isNotEmpty(version)) {
            // Keeps parameters whose recorded version compares at or below the short form of the
            // given version. The name filter is a plain substring match.
            predicate = predicate.and(p -> ObVersion.compareShortVersion(p.getVersion(),
                    new ObVersion(version).getShortVersion()) <= 0);
        }
        return allParameters.stream().filter(predicate)
                .map(entity -> {
                    ArbitrationParameterInfo info = new ArbitrationParameterInfo(entity);
                    // The description is resolved from its i18n key using the locale of the
                    // current request.
                    info.setDescription(i18nFieldResolver.resolve(entity.getDescriptionI18nKey(),
                            LocaleContextHolder.getLocale()));
                    return info;
                }).collect(Collectors.toList());
    }

    /**
     * Throws ARBITRATION_INVALID_SERVICE_STATUS with the service id and its current status when
     * that status is not in the allowed list.
     */
    private void checkStatusIn(ArbitrationServiceEntity entity, List<ArbitrationServiceStatus> expectStatus) {
        ArbitrationServiceStatus status = entity.getStatus();
        ExceptionUtils.require(expectStatus.contains(status), ErrorCodes.ARBITRATION_INVALID_SERVICE_STATUS,
                entity.getId(), status);
    }

    private void checkStartupParameters(CreateArbitrationServiceParam param) {
        ObStartupParameters startupParameters = param.getStartupParameters();
        Map<String, String> parameterMap = startupParameters.toMap();
        List<ArbitrationParameterEntity> allParameters = parameterRepository.findAll();
        // Sorting by ascending version means the first unsupported parameter reported is the one
        // with the lowest required version.
        allParameters.sort((a, b) -> ObVersion.compareShortVersion(a.getVersion(), b.getVersion()));

        ObVersion obVersion = RpmParser.getObVersion(param.getRpmName());
        for (ArbitrationParameterEntity parameterInfo : allParameters) {
            if (parameterMap.containsKey(parameterInfo.getName())) {
                boolean supported =
                        ObVersion.compareShortVersion(obVersion.getShortVersion(), parameterInfo.getVersion()) >= 0;
                ExceptionUtils.require(supported, ErrorCodes.OB_SERVER_PARAMETER_NOT_SUPPORT,
                        obVersion.getShortVersion(), parameterInfo.getName());
            }
        }

        // Collects the names of startup parameters whose catalogued type is CAPACITY and whose
        // value parses as a bare number. A value such as "8" is flagged, while "8G" does not parse
        // and passes. Any flagged names are reported together in one OB_PARAMETER_UNIT_REQUIRED
        // error.
        List<String> invalidCapacityStartupParameters = startupParameters.stream()
                .filter(p -> allParameters.stream()
                        .filter(info -> StringUtils.equals(info.getName(), p.getName()))
                        .anyMatch(info -> ObParameterType.CAPACITY.equals(info.getType())) &&
                        NumberUtils.isParsable(p.getValue()))
                .map(ObParameterParam::getName)
                .collect(Collectors.toList());
        ExceptionUtils.require(invalidCapacityStartupParameters.isEmpty(), ErrorCodes.OB_PARAMETER_UNIT_REQUIRED,
                invalidCapacityStartupParameters);
    }

    /**
     * Three checks run in order. The install path must not match, by exact string, one already
     * recorded for this host; "/a" and "/a/" count as different. The directory on the host must be
     * absent or empty. The run user must exist on the host.
     */
    private void checkInstallPathAndPortNotOccupied(HostEntity hostEntity, CreateArbitrationServiceParam param) {
        List<ArbitrationServiceEntity> arbitrationServices = arbitrationDaoManager.listByHostId(hostEntity.getId());
        boolean occupied = arbitrationServices.stream().anyMatch(a -> param.getInstallPath().equals(a.getInstallPath()));
        ExceptionUtils.require(!occupied, ErrorCodes.ARBITRATION_INSTALL_PATH_ALREADY_BE_OCCUPIED,
                hostEntity.getInnerIpAddress(), param.getInstallPath());

        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostEntity.getId());
        String installPath = param.getInstallPath();
        CheckDirEmptyResult result = agentExecutor
                .checkDirEmpty(CheckDirEmptyRequest.builder().dirPath(installPath).build());
        // An existing directory passes only when the agent reports it empty; a missing directory
        // passes.
        ExceptionUtils.require(!result.isExists() || result.isEmpty(), ErrorCodes.ARBITRATION_INSTALL_PATH_ALREADY_BE_OCCUPIED,
                hostEntity.getInnerIpAddress(), param.getInstallPath());

        UserInfo userInfo = agentExecutor.userExists(new CheckUserExistsRequest(param.getRunUser()));
        ExceptionUtils.require(userInfo.getExists(), ErrorCodes.COMPUTE_HOST_USER_NOT_EXIST, param.getRunUser(),
                hostEntity.getInnerIpAddress());
    }

    /**
     * Mutates the given model and returns the same instance, so the method fits Page.map as well
     * as direct calls.
     */
    private ArbitrationServiceInfo attachOperatingTask(ArbitrationServiceInfo arbitrationService) {
        Optional<Long> operatingTask = arbitrationServiceOperationTaskFinder.findOperatingTask(arbitrationService);
        operatingTask.ifPresent(arbitrationService::setOperatingTaskInstanceId);

        Optional<StatusAnalysis> statusAnalysis = arbitrationServiceStatusAnalyzeService.analyzeStatus(arbitrationService);
        statusAnalysis.ifPresent(arbitrationService::setStatusAnalysis);
        return arbitrationService;
    }

    @Override
    @Transactional
    public ArbitrationServiceInfo tagResource(Long id, List<ResourceTagRequest> requests) {
        // Requests are split by action; tagging is applied before untagging, and the refreshed
        // detail view is returned.
        List<Long> tagIds = TagHelper.getTagIds(requests, TagResourceAction.TAG);
        List<Long> unTagIds = TagHelper.getTagIds(requests, TagResourceAction.UNTAG);
        tagService.doTag(tagIds, id, TagResourceType.ARBITRATION);
        tagService.unTag(unTagIds, id, TagResourceType.ARBITRATION);

        return getArbitrationService(id);
    }

    @Override
    public TakeOverArbitrationPreCheckResult takeOverPreCheck(TakeOverArbitrationParam param) {
        log.info("Take over arbitration pre-check for: {}", param);
        // The result doubles as the report: errors block take-over, warnings do not, and fields
        // are filled step by step from the request and the live process.
        TakeOverArbitrationPreCheckResult result = new TakeOverArbitrationPreCheckResult();
        HostEntity host = hostServiceManager.nullSafeGet(param.getHostId());
        result.setIpAddress(host.getInnerIpAddress());
        result.setSvrPort(param.getSvrPort());
        result.setMonitorPort(param.getMonitorPort());
        result.setHostId(param.getHostId());

        // A null list from the DAO is treated as no registered services.
        List<ArbitrationServiceEntity> arbitrationServices =
                Optional.ofNullable(arbitrationDaoManager.listByHostId(result.getHostId())).orElse(Collections.emptyList());
        // Both the service port and the monitor port of every service already registered on the
        // host count as occupied; null ports are dropped.
        Set<Integer> occupiedPorts = arbitrationServices.stream()
                .flatMap(service -> Stream.of(service.getSvrPort(), service.getMonitorPort()))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // A service port already registered ends the pre-check at once with that single error.
        if (occupiedPorts.contains(result.getSvrPort())) {
            return result.addError(buildPreCheckResult(ErrorCodes.ARBITRATION_SVR_PORT_ALREADY_BE_OCCUPIED, result.getSvrPort()));
        }
        // The requested service port is added so that a monitor port equal to it is reported as
        // occupied later. For example, svr port 7777 with monitor port 7777 gives the occupied
        // error.
        occupiedPorts.add(result.getSvrPort());

        ProcessInfo arbitrationProcess = getArbitrationProcess(result);
        // A null process means getArbitrationProcess has already recorded why, so the result is
        // returned without the later checks.
        if (arbitrationProcess == null) {
            return result;
        }
        log.info("Get arbitration process info:{}", arbitrationProcess);

        // The install path is the executable path before its last "/bin/observer"; for example
        // "/home/u/arb/bin/observer" gives "/home/u/arb".
        String installPath = StringUtils.substringBeforeLast(arbitrationProcess.getExe(), "/bin/observer");
        result.setRunUser(arbitrationProcess.getUsername());
        result.setRunPath(arbitrationProcess.getCwd());
        result.setVersion(result.getVersion());
        result.setInstallPath(installPath);
        result.setStartupParameters(
                ArbitrationOperationUtils.getStartupParameters(arbitrationProcess.getStartCommand()));
        // Order matters. The install path set above is what attachArbitrationVersion asks the
        // agent about, and the version it sets decides whether validateTakeOverMonitorPort runs at
        // all.
        attachArbitrationRelatedCluster(result);
        attachArbitrationVersion(result);
        validateTakeOverMonitorPort(result, arbitrationProcess, occupiedPorts);

        // Only errors decide success; warnings such as unchecked clusters leave the check
        // successful.
        result.setCheckSuccess(CollectionUtils.isEmpty(result.getErrorInfos()));

        return result;
    }

    /**
     * Returns without checks when no version was found, since that error is already recorded. For
     * versions without monitor port support the port is cleared. Otherwise the port is validated
     * against the process and the "prometheus_metrics_port" startup parameter, and on success that
     * parameter is removed so the port lives only in the monitor port field.
     */
    private void validateTakeOverMonitorPort(TakeOverArbitrationPreCheckResult result, ProcessInfo process,
                                             Set<Integer> occupiedPorts) {
        if (StringUtils.isEmpty(result.getVersion())) {
            return;
        }

        if (!ArbitrationVersionUtils.isMonitorPortSupported(result.getVersion())) {
            result.setMonitorPort(null);
            return;
        }

        Map<String, String> startupParameters = result.getStartupParameters().toMap();
        String parsedMonitorPort = startupParameters.get("prometheus_metrics_port");
        Integer monitorPort = result.getMonitorPort();

        // A missing monitor port is always an error. If the command line names a port that is
        // positive, is listened on by the process and is not occupied, a warning also offers it;
        // for example a parameter of 8080 with the process on 8080 suggests 8080.
        if (monitorPort == null) {
            result.addError(buildPreCheckResult(ErrorCodes.ARBITRATION_TAKE_OVER_MONITOR_PORT_REQUIRED));
            int detectedMonitorPort = NumberUtils.toInt(parsedMonitorPort, -1);

            boolean detectedMonitorPortTrusted = detectedMonitorPort > 0
                    && CollectionUtils.isNotEmpty(process.getPorts()) && process.getPorts().contains(detectedMonitorPort)
                    && !occupiedPorts.contains(detectedMonitorPort);
            if (detectedMonitorPortTrusted) {
                result.addWarning(buildPreCheckResult(ErrorCodes.ARBITRATION_TAKE_OVER_MONITOR_PORT_DETECTED,
                        detectedMonitorPort));
            }
            return;
        }

        // The next two checks only add errors and do not return, so a port failing either still
        // reaches the mismatch check and may still be removed from the parameters.
        if (CollectionUtils.isEmpty(process.getPorts()) || !process.getPorts().contains(monitorPort)) {
            result.addError(buildPreCheckResult(ErrorCodes.ARBITRATION_MONITOR_PORT_NOT_BELONG_TO_PROCESS, monitorPort));
        }

        if (occupiedPorts.contains(monitorPort)) {
            result.addError(buildPreCheckResult(ErrorCodes.ARBITRATION_MONITOR_PORT_ALREADY_BE_OCCUPIED, monitorPort));
        }

        // A parsed value that is not a number becomes -1 and therefore never equals the given
        // port. For example, given 8081 with a parsed "8080", a mismatch error is added and the
        // parameter is left in place.
        if (parsedMonitorPort != null && NumberUtils.toInt(parsedMonitorPort, -1) != monitorPort) {
            result.addError(
                    buildPreCheckResult(ErrorCodes.ARBITRATION_MONITOR_PORT_MISMATCH, monitorPort, parsedMonitorPort));
            return;
        }

        startupParameters.remove("prometheus_metrics_port");
        result.setStartupParameters(ObStartupParameters.fromMap(startupParameters));
    }

    /**
     * Runs the full pre-check again instead of trusting an earlier client result and fails with
     * every collected error message. On success it saves the entity, reserves the host under
     * "ip:svrPort" with the detected version and links the related clusters and tenants. It then
     * registers the service with the organization and stores the upgrade dependency file.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ArbitrationServiceInfo takeOver(TakeOverArbitrationParam param) {
        log.info("Take over arbitration service at:{}", param);
        TakeOverArbitrationPreCheckResult result = preCheckForTakeOverArbitration(param);
        HostEntity host = hostServiceManager.nullSafeGet(param.getHostId());
        ArbitrationServiceEntity arbitrationService =
                ArbitrationOperationUtils.mapToEntity(result, host, param.getDescription());
        Long arbitrationServiceId = arbitrationServiceRepository.saveAndFlush(arbitrationService).getId();
        hostServiceManager.reserveHostInternal(host.getId(), HostServiceType.ARBITRATION,
                IPUtils.serverName(host.getInnerIpAddress(), result.getSvrPort()), result.getVersion(), null);

        List<RelatedCluster> clusters = result.getRelatedClusters();

        List<Long> clusterIdList = clusters.stream()
                .map(RelatedCluster::getId)
                .collect(Collectors.toList());

        List<Long> tenantIdList = clusters.stream()
                .flatMap(c -> c.getTenants().stream())
                .map(RelatedCluster.RelatedTenant::getId)
                .collect(Collectors.toList());

        // Each related cluster is pointed at the new service id, and every tenant found with
        // arbitration enabled is marked ENABLED in metadata; empty lists skip the updates.
        if (CollectionUtils.isNotEmpty(clusterIdList)) {
            clusterDaoManager.updateAllClusterArbitration(clusterIdList, arbitrationServiceId);
        }
        if (CollectionUtils.isNotEmpty(tenantIdList)) {
            tenantDaoManager.updateArbitrationStatus(tenantIdList, TenantArbitrationStatus.ENABLED);
        }

        organizationResourceManager.addResourceForCurrentOrganization(ResourceType.ARBITRATION, arbitrationServiceId);
        // saveUpgradeDepFile catches its own exceptions, so a failure there is only logged and
        // does not roll back the take-over.
        saveUpgradeDepFile(host, result);
        log.info("Success to take over arbitration service at:{}", param);
        // The model is mapped from the saved entity, so it does not carry tags, operating task or
        // status analysis.
        return ArbitrationOperationUtils.mapToModel(arbitrationService);
    }

    /**
     * Removes the service from management only: no task runs and the process on the host is left
     * alone. It unregisters the organization resource, clears the arbitration link on every
     * related cluster, releases the host reservation under "ip:svrPort" and deletes the metadata
     * row.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void moveOut(Long arbitrationServiceId) {
        ArbitrationServiceEntity arbitrationService = arbitrationDaoManager.nullSafeGet(arbitrationServiceId);
        ArbitrationOperationUtils.checkArbitrationStatusIn(arbitrationService,
                Arrays.asList(ArbitrationServiceStatus.RUNNING, ArbitrationServiceStatus.UNAVAILABLE,
                        ArbitrationServiceStatus.STOPPED));
        String serviceName = IPUtils.serverName(arbitrationService.getSvrIp(), arbitrationService.getSvrPort());
        log.info("Move out arbitration service: {}", serviceName);

        List<Long> clusterIdList = arbitrationService.getClusters().stream()
                .map(ObClusterEntity::getId)
                .collect(Collectors.toList());

        organizationResourceManager.deleteResourceForCurrentOrganization(ResourceType.ARBITRATION, arbitrationServiceId);
        clusterDaoManager.updateAllClusterArbitration(clusterIdList, null);
        hostServiceManager.unReserveHost(arbitrationService.getHost().getId(), HostServiceType.ARBITRATION,
                serviceName);
        arbitrationDaoManager.deleteArbitrationService(arbitrationServiceId);
        log.info("Success to move out arbitration service:{}", serviceName);
    }

    /**
     * Builds a prompt payload from the user's text, the service address and current status. When a
     * status analysis exists, its diagnosis type, reason, action and JSON-encoded diagnosis
     * content are added, and the analyzer's event stream is returned unchanged.
     */
    @Override
    public Flux<ServerSentEvent<String>> analyzeArbitrationServiceStatus(Long id, ArbitrationStatusAnalyzeParam param) {
        ArbitrationServiceEntity arbitrationService = arbitrationDaoManager.nullSafeGet(id);
        ArbitrationStatusPromptPayload payload = new ArbitrationStatusPromptPayload(param.getContent());
        payload.setArbitrationAddress(arbitrationService.getServiceName());
        payload.setCurrentStatus(arbitrationService.getStatus().name());
        StatusAnalysis statusAnalysis =
                arbitrationServiceStatusAnalyzeService.analyzeStatus(id, arbitrationService.getStatus()).orElse(null);
        if (statusAnalysis != null) {
            payload.setExceptionType(statusAnalysis.getDiagnosisType());
            payload.setReason(statusAnalysis.getReason());
            payload.setSolution(statusAnalysis.getAction());
            payload.setDiagnosisMessage(JsonUtils.toJsonString(statusAnalysis.getDiagnosisContent()));
        }

        return scenarioAnalyzer.analyze(payload);
    }

    /**
     * Wraps takeOverPreCheck for takeOver. The error messages are passed inside a one-element
     * Object array, so the whole list fills a single placeholder of the failure message.
     */
    private TakeOverArbitrationPreCheckResult preCheckForTakeOverArbitration(TakeOverArbitrationParam param) {
        TakeOverArbitrationPreCheckResult result = takeOverPreCheck(param);
        List<String> errorMsgs = result.getErrorInfos().stream()
                .map(ObTenantPreCheckResult.PreCheckResult::getErrorMessage)
                .collect(Collectors.toList());
        ExceptionUtils.require(result.isCheckSuccess(),
                ErrorCodes.ARBITRATION_TAKE_OVER_PRE_CHECK_FAILED,
                new Object[] {errorMsgs});
        return result;
    }

    /**
     * Each failure records an error and returns null. The failures are: no process named
     * "observer" on the host; no such process listening on the requested service port; or a start
     * command that is empty or lacks arbitration mode per ARBITRATION_MODE. With several
     * observers, the first one holding the port is used.
     */
    private ProcessInfo getArbitrationProcess(TakeOverArbitrationPreCheckResult result) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(result.getHostId());
        GetProcessInfoRequest request = GetProcessInfoRequest.builder()
                .processName("observer")
                .build();
        GetProcessInfoResult processInfos = agentExecutor.getProcessInfoByName(request);
        if (CollectionUtils.isEmpty(processInfos.getProcessInfoList())) {
            result.addError(buildPreCheckResult(ErrorCodes.COMPUTE_HOST_PROCESS_NOT_EXISTS,
                    result.getIpAddress(), "observer"));
            return null;
        }

        ProcessInfo process = processInfos.getProcessInfoList().stream()
                .filter(p -> CollectionUtils.isNotEmpty(p.getPorts()) && p.getPorts().contains(result.getSvrPort()))
                .findFirst()
                .orElse(null);
        if (process == null) {
            result.addError(buildPreCheckResult(ErrorCodes.COMPUTE_HOST_PROCESS_NOT_EXISTS,
                    result.getIpAddress(),
                    "observer:" + result.getSvrPort()));
            return null;
        }

        String startCommand = process.getStartCommand();
        if (StringUtils.isEmpty(startCommand) || !ARBITRATION_MODE.matcher(startCommand).find()) {
            result.addError(buildPreCheckResult(ErrorCodes.ARBITRATION_OB_NOT_START_IN_ARBITRATION_MODE));
            return null;
        }

        return process;
    }

    private void attachArbitrationRelatedCluster(TakeOverArbitrationPreCheckResult result) {
        List<ObClusterOverview> allClusters = clusterDaoManager.findAllClusterOverviews().stream()
                .filter(c -> ObSdkUtils.versionAfter(c.getObVersion(), "4.1.0.0"))
                .collect(Collectors.toList());
        String serviceName = IPUtils.serverName(result.getIpAddress(), result.getSvrPort());
        List<String> uncheckedClusters = Lists.newArrayList();
        List<RelatedCluster> relatedClusters = Lists.newArrayList();
        for (ObClusterOverview cluster : allClusters) {
            if (cluster.getStatus().canBeConnected() && !cluster.getStatus().isUnavailable()) {
                try {
                    buildRelatedCluster(cluster, serviceName).ifPresent(relatedClusters::add);
                } catch (Exception ex) {
                    log.warn("Failed to check related to arbitration of cluster {}, cause:{}", cluster.getName(), ex);
                    uncheckedClusters.add(cluster.getName());
                }
            } else {
                log.warn("Cluster {} is not connectable, just skip.", cluster.getName());
                uncheckedClusters.add(cluster.getName());
            }
        }

        result.setRelatedClusters(relatedClusters);
        if (CollectionUtils.isNotEmpty(uncheckedClusters)) {
            result.addWarning(buildPreCheckResult(ErrorCodes.ARBITRATION_OB_CHECK_RELATED_FAILED, uncheckedClusters));
        }
    }

    /**
     * Reads the first arbitration service row the cluster reports. The cluster counts as related
     * only when that address equals "ip:svrPort" built the same way as serviceName.
     */
    private Optional<RelatedCluster> buildRelatedCluster(ObClusterOverview cluster, String serviceName) {
        ObOperator obOperator = obOperatorFactory.createObOperator(cluster.getId());
        ObArbitrationService service =
                obOperator.arbitration().listObArbitrationService().stream().findFirst().orElse(null);
        if (service != null && serviceName.equals(service.getArbitrationService())) {
            RelatedCluster relatedCluster = RelatedCluster.builder()
                    .id(cluster.getId())
                    .obClusterId(cluster.getObClusterId())
                    .name(cluster.getName())
                    .build();

            // Tenants with arbitration enabled on the cluster are matched to metadata by cluster
            // id and OB tenant id; tenants unknown to the metadata are skipped.
            List<Long> enabledArbiObTenantIds = obOperator.tenant().listTenant().stream()
                    .filter(t -> TenantArbitrationStatus.ENABLED.equals(t.getArbitrationServiceStatus()))
                    .map(ObTenant::getTenantId)
                    .collect(Collectors.toList());

            for (Long obTenantId : enabledArbiObTenantIds) {
                tenantDaoManager.getTenant(cluster.getId(), obTenantId)
                        .ifPresent(t -> relatedCluster.getTenants()
                                .add(RelatedCluster.RelatedTenant.builder()
                                        .id(t.getId())
                                        .obTenantId(obTenantId)
                                        .name(t.getName())
                                        .arbitrationStatus(TenantArbitrationStatus.ENABLED)
                                        .build()));
            }

            return Optional.of(relatedCluster);
        }
        return Optional.empty();
    }

    /**
     * Asks the agent for the version reported by the binary under the install path. A null version
     * and any exception both record ARBITRATION_GET_VERSION_FAILED, which leaves the version empty
     * and makes validateTakeOverMonitorPort skip its checks.
     */
    private void attachArbitrationVersion(TakeOverArbitrationPreCheckResult result) {
        try {
            GetObVersionRequest request =
                    GetObVersionRequest.builder().installPath(result.getInstallPath()).build();
            AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(result.getHostId());
            GetObVersionInfoResult versionInfo = agentExecutor.getObVersionFromCmdline(request);
            log.info("Get version info from agent:{}", versionInfo);
            String version = versionInfo.getObVersion();
            if (version == null) {
                result.addError(buildPreCheckResult(ErrorCodes.ARBITRATION_GET_VERSION_FAILED));
                return;
            }
            result.setVersion(version);

            log.info("Get arbitration version: {}", result.getVersion());
        } catch (Exception ex) {
            log.error("Failed to get arbitration version from cmd line", ex);
            result.addError(buildPreCheckResult(ErrorCodes.ARBITRATION_GET_VERSION_FAILED));
        }
    }

    /**
     * The same args feed the localized message and are kept on the result, together with the
     * numeric error code.
     */
    private ObTenantPreCheckResult.PreCheckResult buildPreCheckResult(ErrorCodes errorCode, Object... args) {
        return ObTenantPreCheckResult.PreCheckResult.builder()
                .errorCode(errorCode.getCode())
                .errorMessage(i18nService.getLocalizedMessage(errorCode, args))
                .args(args)
                .build();
    }

    /**
     * Stores the upgrade dependency file read from the taken-over installation, once per version.
     * If a file for this version is already stored, or the agent returns empty content, nothing is
     * saved.
     */
    private void saveUpgradeDepFile(HostEntity host, TakeOverArbitrationPreCheckResult result) {
        String installPath = result.getInstallPath();
        try {
            String obVersion = result.getVersion();
            Optional<ObjectStorageMeta> objectStorageMetaOptional = obUpgradeDepService.findObUpgradeDepFileMeta(obVersion);
            if (objectStorageMetaOptional.isPresent()) {
                log.info("Ob upgrade dep file for {} already exists", obVersion);
                return;
            }

            AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(result.getHostId());
            GetObUpgradeDepFileRequest request = GetObUpgradeDepFileRequest.builder().installPath(installPath).build();
            String upgradeDep = agentExecutor.getObUpgradeDepFile(request).getContent();
            if (StringUtils.isEmpty(upgradeDep)) {
                log.warn("Failed to read the OB upgrade path file from install path {} of host: {}",
                        installPath, result.getIpAddress());
                return;
            }
            GetObVersionInfoResult version = agentExecutor.getObVersionFromCmdline(
                    GetObVersionRequest.builder()
                            .installPath(installPath)
                            .build());
            // The package name comes from the edition parsed from the binary's version output. For
            // package P, version V and architecture A, the file is named "P-V.el7.A" followed by
            // the fixed suffix.
            String editionName = EditionParser.parseObEditionName(version);
            String obName = RpmUtils.getObPackageName(editionName);
            String fileName =
                    String.format("%s-%s.el7.%s.rpm.oceanbase_upgrade_dep.yml", obName, obVersion,
                            host.getArchitecture());
            obUpgradeDepService.saveObUpgradeDepFile(fileName, upgradeDep);
            log.info("Save ob upgrade dep file success.");
        } catch (Exception ex) {
            log.warn("Failed to read the OB upgrade path file from install path {} of host: {}", installPath,
                    result.getIpAddress(), ex);
        }
    }
}
