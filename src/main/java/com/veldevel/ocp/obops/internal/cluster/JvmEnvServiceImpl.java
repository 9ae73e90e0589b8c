/*
 * Turns requests to enable, change or disable the JVM-dependent services of a cluster into
 * submitted manual tasks. Each public method first validates the request and checks that the
 * cluster is RUNNING or UNAVAILABLE. When a rolling restart is asked for, it runs extra rolling
 * checks. It then fills a task Context with cluster, host and configuration values and chains its
 * own subtasks on a TemplateBuilder. All three methods pass the builder to one shared helper,
 * which appends restart, sync, CPU core binding and status-update subtasks and submits the result,
 * inside a transaction rolled back on any exception.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.RestartMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.info.OcpBuildInfo;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.JvmEnvService;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.helper.ClusterValidateUtils;
import com.veldevel.ocp.obops.cluster.helper.JvmEnvConfigValidator;
import com.veldevel.ocp.obops.cluster.helper.JvmEnvServiceUtils;
import com.veldevel.ocp.obops.cluster.param.JvmEnvConfigParam;
import com.veldevel.ocp.obops.internal.cluster.helper.ObClusterOperationChecker;
import com.veldevel.ocp.obops.internal.cluster.task.UpdateObClusterStatusTask;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreOperationType;
import com.veldevel.ocp.service.bindcpucore.service.CpuCoreBindService;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.helper.MultiZoneOperationHelper;
import com.veldevel.ocp.service.helper.ZoneOperationHelper;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.business.cluster.BeginStartJvmEnvServiceTask;
import com.veldevel.ocp.service.task.business.cluster.InstallObJvmLibsTask;
import com.veldevel.ocp.service.task.business.cluster.PrepareDisableJvmEnvServiceTask;
import com.veldevel.ocp.service.task.business.cluster.PrepareEnableJvmEnvServiceTask;
import com.veldevel.ocp.service.task.business.cluster.PrepareModifyJvmEnvServiceTask;
import com.veldevel.ocp.service.task.business.cluster.ResetObJvmConfigTask;
import com.veldevel.ocp.service.task.business.cluster.SetObJvmConfigTask;
import com.veldevel.ocp.service.task.business.cluster.SyncClusterInfoTask;
import com.veldevel.ocp.service.task.business.tenant.SyncAllTenantInfoTask;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class JvmEnvServiceImpl implements JvmEnvService {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private ObJvmEnvConfigRepository obJvmEnvConfigRepository;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private CpuCoreBindService cpuCoreBindService;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private ObClusterOperationChecker obClusterOperationChecker;

    @Autowired
    private OcpBuildInfo ocpBuildInfo;

    /**
     * Enables the requested services on the cluster. The Java home path, memory size and service
     * list all come from the request. Libraries are installed on the hosts, the JVM config is
     * written and the services are started, and the shared restart chain follows.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance startJvmDepsService(Long clusterId, JvmEnvConfigParam param) {
        // 1. validate param
        JvmEnvConfigValidator.validateForStartService(param);

        // 2. validate cluster
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        // Only RUNNING and UNAVAILABLE clusters pass; any other state fails before any context or
        // template is built.
        ClusterValidateUtils.validateClusterStatusIn(clusterEntity, Arrays.asList(ObClusterStatus.RUNNING, ObClusterStatus.UNAVAILABLE));
        
        // 3. validate rolling restart mode
        if (RestartMode.ROLLING.equals(param.getRestartMode())) {
            // Rolling checks run only for ROLLING. Calling equals on the constant means a null
            // restart mode simply skips them here.
            validateRollingRestartMode(clusterEntity);
        }
        
        // 4. validate JVM dependencies
        String obVersion = clusterEntity.getObVersion();
        // Service dependencies are checked against the cluster's OB version, and the same version
        // string is then written into the context.
        JvmEnvServiceUtils.validateJvmEnvDependencies(param, obVersion);

        // 5. build task context
        List<Long> hostIds = clusterEntity.getZones()
                .stream()
                .flatMap(zone -> zone.getServers().stream())
                .map(ObServerEntity::getHostId)
                .distinct()
                .toList();
        // Host ids come from the servers of every zone with duplicates removed, so a host carrying
        // several servers gets one install subtask; they are stored in the context as strings.
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, Long.toString(clusterId));
        context.put(ContextKey.CLUSTER_NAME, clusterEntity.getName());
        context.putList(ContextKey.HOST_IDS, hostIds.stream().map(String::valueOf).collect(Collectors.toList()));
        context.put(ContextKey.OB_VERSION, obVersion);
        context.put(ContextKey.JAVA_HOME_PATH, param.getJavaHomePath());
        context.put(ContextKey.MAX_JVM_MEMORY_GIB, param.getMaxJvmMemoryGiB().toString());
        // JVM environment service descriptions
        context.putList(ContextKey.JVM_ENV_SERVICES, param.getJvmEnvServices()
                .stream()
                .map(JvmEnvServiceType::getDescription)
                .collect(Collectors.toList()));

        // Add OB Cluster attributes to context
        ClusterAttributesHelper.putAttributesInContext(context, clusterEntity.getAttributesJson(), clusterEntity.getClusterMode());

        // Set JVM env service install task config in context
        JvmEnvServiceUtils.setJvmEnvServiceInstallTaskContext(clusterId, param.getJvmEnvServices(), obJvmEnvConfigRepository, context);

        // 6. create template
        TemplateBuilder templateBuilder = new TemplateBuilder();
        // InstallObJvmLibsTask is given HOST_IDS so it runs per host id. The WaitNodes separate
        // the install, config and start stages, so that configuration follows installation and
        // start follows configuration.
        templateBuilder.operationTaskName(ObOperationTaskType.START_JVM_DEPS_SERVICE)
                .andThen(new PrepareEnableJvmEnvServiceTask())
                // Install OB JVM libs on each host
                .andThen(new InstallObJvmLibsTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                // Set OB JVM config
                .andThen(new SetObJvmConfigTask())
                .andThen(new WaitNode())
                .andThen(new BeginStartJvmEnvServiceTask());

        // 7. build and submit task, supports rolling restart
        return buildJvmEnvServiceTaskWithRestart(clusterEntity, context, templateBuilder,
                param.getRestartMode(),
                param.getFreezeServer());
    }

    /**
     * Changes an existing setup. The Java home path is taken from the stored config, while the
     * memory size and service list come from the request, and the request must change something.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance modifyJvmDepsService(Long clusterId, JvmEnvConfigParam param) {
        // 1. validate param
        JvmEnvConfigValidator.validateForModifyService(param);

        // 2. validate cluster
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        ClusterValidateUtils.validateClusterStatusIn(clusterEntity, Arrays.asList(ObClusterStatus.RUNNING, ObClusterStatus.UNAVAILABLE));
        
        // 3. validate rolling restart mode
        if (RestartMode.ROLLING.equals(param.getRestartMode())) {
            validateRollingRestartMode(clusterEntity);
        }

        // 4. validate existing config exists
        ObJvmEnvConfigEntity obJvmEnvConfigEntity = obJvmEnvConfigRepository.findByClusterId(clusterId)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.OB_CLUSTER_JVM_ENV_CONFIG_NOT_FOUND, clusterId));

        // 5. validate that the new configuration changes memory or adds services
        List<JvmEnvServiceType> existingServices = obJvmEnvConfigEntity.getJvmEnvServices();
        List<JvmEnvServiceType> newServices = param.getJvmEnvServices();
        
        // Memory counts as changed when the stored and requested sizes differ under equals.
        boolean memoryChanged = !obJvmEnvConfigEntity.getMaxJvmMemoryGib().equals(param.getMaxJvmMemoryGiB());

        // Services count as changed only when the request adds a type that is not already stored;
        // dropping services alone is no change. For example, with {A,B} stored, a request for {A}
        // gives false, while a request for {A,C} gives true.
        boolean servicesChanged = !new HashSet<>(existingServices).containsAll(new HashSet<>(newServices));
        
        boolean hasChanges = memoryChanged || servicesChanged;
        
        // A request that changes neither memory nor services is rejected with a no-changes error
        // before any task is built.
        ExceptionUtils.illegalArgs(hasChanges, ErrorCodes.OB_CLUSTER_JVM_ENV_NO_CHANGES_DETECTED);

        // 6. validate JVM dependencies
        JvmEnvServiceUtils.validateJvmEnvDependencies(param, clusterEntity.getObVersion());

        // 7. build task context
        List<Long> hostIds = clusterEntity.getZones()
                .stream()
                .flatMap(zone -> zone.getServers().stream())
                .map(ObServerEntity::getHostId)
                .distinct()
                .toList();
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, Long.toString(clusterId));
        context.put(ContextKey.CLUSTER_NAME, clusterEntity.getName());
        context.putList(ContextKey.HOST_IDS, hostIds.stream().map(String::valueOf).collect(Collectors.toList()));
        context.put(ContextKey.OB_VERSION, clusterEntity.getObVersion());
        context.put(ContextKey.JAVA_HOME_PATH, obJvmEnvConfigEntity.getJavaHomePath());
        context.put(ContextKey.MAX_JVM_MEMORY_GIB, param.getMaxJvmMemoryGiB().toString());
        
        // Check if MySQL plugin is being installed
        boolean hasMysqlPlugin = newServices.stream()
                .anyMatch(serviceType -> serviceType == JvmEnvServiceType.MYSQL_PLUGIN);
        // Records, as a boolean, whether the requested list contains MYSQL_PLUGIN.
        context.put(ContextKey.INSTALL_MYSQL_PLUGIN, hasMysqlPlugin);
        // JVM environment service descriptions
        context.putList(ContextKey.JVM_ENV_SERVICES, newServices
                .stream()
                .map(JvmEnvServiceType::getDescription)
                .collect(Collectors.toList()));

        // Add OB Cluster attributes to context
        ClusterAttributesHelper.putAttributesInContext(context, clusterEntity.getAttributesJson(), clusterEntity.getClusterMode());

        // Set JVM env service install task config in context
        JvmEnvServiceUtils.setJvmEnvServiceInstallTaskContext(clusterId, param.getJvmEnvServices(), obJvmEnvConfigRepository, context);

        // 8. create template
        TemplateBuilder templateBuilder = new TemplateBuilder();
        // Uses the same stage order as the start template, but is led by
        // PrepareModifyJvmEnvServiceTask and named as a modify operation.
        templateBuilder.operationTaskName(ObOperationTaskType.MODIFY_JVM_DEPS_SERVICE)
                .andThen(new PrepareModifyJvmEnvServiceTask())
                // Install OB JVM libs on each host
                .andThen(new InstallObJvmLibsTask(), ContextKey.HOST_IDS)
                .andThen(new WaitNode())
                // Set OB JVM config
                .andThen(new SetObJvmConfigTask())
                .andThen(new WaitNode())
                .andThen(new BeginStartJvmEnvServiceTask());

        // 9. build and submit task, supports rolling restart
        return buildJvmEnvServiceTaskWithRestart(clusterEntity, context, templateBuilder,
                param.getRestartMode(),
                param.getFreezeServer());
    }

    /**
     * Disables the setup, so the stored config must exist even though its contents are not used.
     * No libraries are installed; the JVM config is reset and the start step runs before the
     * shared restart chain. The context carries no Java home, memory or service list.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance disableJvmDepsService(Long clusterId, JvmEnvConfigParam param) {
        // 1. validate param
        JvmEnvConfigValidator.validateForDisableService(param);

        // 2. validate cluster
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        ClusterValidateUtils.validateClusterStatusIn(clusterEntity, Arrays.asList(ObClusterStatus.RUNNING, ObClusterStatus.UNAVAILABLE));

        // 3. validate rolling restart mode
        RestartMode restartMode = param.getRestartMode();
        // The restart mode is read once into a local and reused for both the rolling check and the
        // restart chain.
        if (RestartMode.ROLLING.equals(restartMode)) {
            validateRollingRestartMode(clusterEntity);
        }

        // 4. validate existing config exists
        obJvmEnvConfigRepository.findByClusterId(clusterId)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.OB_CLUSTER_JVM_ENV_CONFIG_NOT_FOUND, clusterId));

        // 5. build task context
        List<Long> hostIds = clusterEntity.getZones()
                .stream()
                .flatMap(zone -> zone.getServers().stream())
                .map(ObServerEntity::getHostId)
                .distinct()
                .toList();
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, Long.toString(clusterId));
        context.put(ContextKey.CLUSTER_NAME, clusterEntity.getName());
        context.putList(ContextKey.HOST_IDS, hostIds.stream().map(String::valueOf).collect(Collectors.toList()));
        context.put(ContextKey.OB_VERSION, clusterEntity.getObVersion());

        // Add OB Cluster attributes to context
        ClusterAttributesHelper.putAttributesInContext(context, clusterEntity.getAttributesJson(), clusterEntity.getClusterMode());

        // 6. create template
        TemplateBuilder templateBuilder = new TemplateBuilder();
        // There are no per-host install steps here, so HOST_IDS is set but no subtask in this
        // chain splits on it.
        templateBuilder.operationTaskName(ObOperationTaskType.DISABLE_JVM_DEPS_SERVICE)
                .andThen(new PrepareDisableJvmEnvServiceTask())
                // Reset OB JVM config
                .andThen(new ResetObJvmConfigTask())
                .andThen(new WaitNode())
                .andThen(new BeginStartJvmEnvServiceTask());

        // 7. build and submit task, supports rolling restart
        return buildJvmEnvServiceTaskWithRestart(clusterEntity, context, templateBuilder,
                restartMode,
                param.getFreezeServer());
    }

    /**
     * Prepares a rolling restart across all of the cluster's zones. It checks that a rolling
     * multi-zone operation is allowed, that a root@sys password is stored, and that stopping those
     * zones does not leave tenants degraded.
     */
    private void validateRollingRestartMode(ObClusterEntity clusterEntity) {
        List<String> zoneNameList = clusterEntity.getZones()
                .stream()
                .map(ObZoneEntity::getName)
                .collect(Collectors.toList());
        // Check the rolling zone operation is allowed
        MultiZoneOperationHelper.checkRollingZoneOperation(clusterEntity, zoneNameList);
        // Before rolling restart, check the root@sys password exists
        checkRootSysPasswordExists(clusterEntity.getName());
        // Check that stopping the zones does not leave tenants degraded
        obClusterOperationChecker.checkStopZoneIfTenantDegraded(clusterEntity, zoneNameList);
    }

    private void checkRootSysPasswordExists(String clusterName) {
        String password = acquireRootSysPassword(clusterName);
        // A null or empty password fails with a credential-required error naming the cluster, the
        // sys tenant and the root user.
        ExceptionUtils.require(StringUtils.isNotEmpty(password),
                ErrorCodes.IAM_CREDENTIAL_REQUIRED, clusterName, "sys", "root");
    }

    private String acquireRootSysPassword(String clusterName) {
        final String tenantName = "sys";
        // The user is the superuser of the MYSQL tenant mode, looked up for the sys tenant of this
        // cluster.
        final String dbUser = TenantMode.MYSQL.getSuperUser();
        return credentialService.acquireObPassword(clusterName, tenantName, dbUser);
    }

    /**
     * Shared tail of all three operations, which mutates the caller's context and builder in
     * place. It adds restart settings and cluster identity keys and has the restart subtasks for
     * the chosen mode appended. After that come cluster and tenant sync, CPU core bind subtasks
     * and a final status update, and the whole template is submitted as a manual task.
     */
    private TaskInstance buildJvmEnvServiceTaskWithRestart(ObClusterEntity clusterEntity,
                                                              Context context,
                                                              TemplateBuilder templateBuilder,
                                                              RestartMode restartMode,
                                                              Boolean freezeServer) {
        List<String> zoneNameList = clusterEntity.getZones()
                .stream()
                .map(ObZoneEntity::getName)
                .collect(Collectors.toList());
        // restartMode must be non-null here because getValue is called on it.
        context.put(ContextKey.RESTART_MODE, restartMode.getValue());
        context.put(ContextKey.FREEZE_SERVER, freezeServer);
        context.put(ContextKey.OB_CLUSTER_ID, Long.toString(clusterEntity.getObClusterId()));
        // Saves the status the cluster has before this operation under FORMER_CLUSTER_STATUS.
        context.put(ContextKey.FORMER_CLUSTER_STATUS, clusterEntity.getStatus().toString());
        context.putList(ContextKey.ZONE_NAMES, zoneNameList);
        context.put(ContextKey.SERVICE_TYPE, HostServiceType.OB_CLUSTER.name());
        context.put(ContextKey.SERVICE_NAME, ClusterOperationUtils.buildHostServiceName(clusterEntity));
    
        // The root@sys password is fetched again and stored for every restart mode, not only
        // rolling.
        context.put(ContextKey.PRIMARY_ROOT_SYS_PASSWORD, acquireRootSysPassword(clusterEntity.getName()));
        ZoneOperationHelper.setZoneContext(clusterEntity, context);
    
        // The restart subtasks are appended after the operation's own chain, so they follow
        // BeginStartJvmEnvServiceTask; the product edition is passed through to the helper.
        MultiZoneOperationHelper.buildRestartZoneTemplate(clusterEntity, templateBuilder, context, restartMode, freezeServer, ocpBuildInfo.getEdition());

        // Cluster sync runs before tenant sync, and both run after the restart.
        templateBuilder.andThen(new SyncClusterInfoTask())
                .andThen(new SyncAllTenantInfoTask());
        // Appends CPU core bind subtasks for this cluster's id using BIND, with a null last
        // argument.
        cpuCoreBindService.appendObCpuBindCoreSubTasks(clusterEntity.getId(), context, templateBuilder,
                BindCoreOperationType.BIND,
                null);
        // UpdateObClusterStatusTask is appended last, after sync and core binding, and the
        // template is built only at this point.
        Template template = templateBuilder.andThen(new UpdateObClusterStatusTask()).build();
        return taskInstanceManager.submitManualTask(template, context);
    }

}
