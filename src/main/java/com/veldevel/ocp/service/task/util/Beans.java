/*
 * Gives static access to Spring beans for code that Spring does not manage. Spring calls
 * setApplicationContext when it creates this component, and the context is stored in a static
 * field. After that, every accessor asks the context for its bean on each call, by type or, for
 * the two thread pools, by bean name. Calls made before the context is set fail on the null field.
 */
package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupRepository;
import com.veldevel.ocp.core.monitordb.repo.ob.ObServerArbitrationStatusRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.ha.mc.McTenantOperationHelper;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.obops.arbitration.ArbitrationOperationHandler;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.McObTenantOperationAdapter;
import com.veldevel.ocp.obops.parameter.TenantParameterService;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantOperationService;
import com.veldevel.ocp.obops.tenant.TenantReplicaService;
import com.veldevel.ocp.service.certificate.CertificateDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Static access to the beans that subtasks (plain objects made with new) use. Each bean is looked
 * up when asked for.
 */
@Component
public class Beans implements ApplicationContextAware {

    /**
     * Static so the accessors need no instance; setApplicationContext writes it and any thread
     * reads it afterwards.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // An instance method writes the static field, so the Beans component Spring sets up last
        // decides the context all callers see.
        context = applicationContext;
    }

    /**
     * Generic helper behind every by-type accessor; it returns the bean already typed as asked.
     */
    private static <T> T get(Class<T> type) {
        // A by-type lookup expects exactly one matching bean; none or several make getBean throw.
        return context.getBean(type);
    }

    public static ArbitrationDaoManager arbitrationDaoManager() {
        // Nothing is cached here: each call repeats the lookup against the stored context.
        return get(ArbitrationDaoManager.class);
    }

    public static ArbitrationOperationHandler arbitrationOperationHandler() {
        return get(ArbitrationOperationHandler.class);
    }

    public static ThreadPoolTaskExecutor arbitrationOpsExecutor() {
        // Looked up by name because both pool beans in OpsExecutorConfig share the
        // ThreadPoolTaskExecutor type, so a by-type lookup could not tell them apart.
        return context.getBean("arbitrationOpsExecutor", ThreadPoolTaskExecutor.class);
    }

    public static ArbitrationServiceGroupRepository arbitrationServiceGroupRepository() {
        return get(ArbitrationServiceGroupRepository.class);
    }

    public static CertificateDaoManager certificateDaoManager() {
        return get(CertificateDaoManager.class);
    }

    public static ClusterDaoManager clusterDaoManager() {
        // The zone tasks use this for metadb reads and status updates of zones and clusters.
        return get(ClusterDaoManager.class);
    }

    public static CredentialService credentialService() {
        return get(CredentialService.class);
    }

    public static HostAgentService hostAgentService() {
        return get(HostAgentService.class);
    }

    public static HostOperationService hostOperationService() {
        return get(HostOperationService.class);
    }

    public static HostService hostService() {
        return get(HostService.class);
    }

    public static McObTenantOperationAdapter mcObTenantOperationAdapter() {
        return get(McObTenantOperationAdapter.class);
    }

    public static McTenantOperationHelper mcTenantOperationHelper() {
        return get(McTenantOperationHelper.class);
    }

    public static OcpMetricPublishService metricPublishService() {
        return get(OcpMetricPublishService.class);
    }

    public static ObAccessorFactory obAccessorFactory() {
        return get(ObAccessorFactory.class);
    }

    public static ObServerArbitrationStatusRepository obServerArbitrationStatusRepository() {
        return get(ObServerArbitrationStatusRepository.class);
    }

    public static ThreadPoolTaskExecutor observerOpsExecutor() {
        // Pool for fan-out work on observers. The name must match
        // OpsExecutorConfig.observerOpsExecutor, whose method name Spring uses as the bean name.
        return context.getBean("observerOpsExecutor", ThreadPoolTaskExecutor.class);
    }

    public static OcpClusterManager ocpClusterManager() {
        return get(OcpClusterManager.class);
    }

    public static OcpClusterProperty ocpClusterProperty() {
        return get(OcpClusterProperty.class);
    }

    public static PropertyManager propertyManager() {
        return get(PropertyManager.class);
    }

    public static RemoteExecutorFactory remoteExecutorFactory() {
        // AgentAsyncTaskHelper gets a host's agent executor through this factory.
        return get(RemoteExecutorFactory.class);
    }

    public static ResourcePoolService resourcePoolService() {
        return get(ResourcePoolService.class);
    }

    public static SystemObOperatorFactory systemObOperatorFactory() {
        return get(SystemObOperatorFactory.class);
    }

    public static TaskInstanceManager taskInstanceManager() {
        return get(TaskInstanceManager.class);
    }

    public static TenantDaoManager tenantDaoManager() {
        return get(TenantDaoManager.class);
    }

    public static TenantOperationService tenantOperationService() {
        return get(TenantOperationService.class);
    }

    public static TenantParameterService tenantParameterService() {
        return get(TenantParameterService.class);
    }

    public static UserObOperatorFactory userObOperatorFactory() {
        return get(UserObOperatorFactory.class);
    }

    public static TenantReplicaService tenantReplicaService() {
        return get(TenantReplicaService.class);
    }
}
