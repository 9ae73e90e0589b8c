package com.veldevel.ocp.obops.internal.arbitration;

import static org.awaitility.Awaitility.await;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.executor.model.ob.request.StopObServerProcessRequest;
import com.veldevel.ocp.obops.arbitration.ArbitrationService;
import com.veldevel.ocp.obops.arbitration.helper.ArbitrationVersionUtils;
import com.veldevel.ocp.obops.arbitration.param.CreateArbitrationServiceParam;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;

import java.time.Duration;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/** Arbitration services made by the create job, and clusters that use them. */
public abstract class ArbitrationJobTestSupport extends JobTestSupport {

    public static final int ARB_PORT = 2912;
    public static final String ARB_HOME = "/home/admin/arb";

    @Autowired
    protected ArbitrationService arbitrationService;
    @Autowired
    protected ArbitrationDaoManager arbitrationDaoManager;

    /** A RUNNING service of the version on a new host (with a monitor port where the version has one). */
    protected ArbitrationServiceEntity newService(String version) {
        HostEntity host = newHost(newIdc().getId());
        awaitSuccess(arbitrationService.createArbitrationService(CreateArbitrationServiceParam.builder()
                .hostId(host.getId()).rpmName(obPackage(version)).svrPort(ARB_PORT).installPath(ARB_HOME)
                .runUser(RUN_USER).monitorPort(ArbitrationVersionUtils.isMonitorPortSupported(version) ? ARB_PORT + 1 : null)
                .build()));
        return arbitrationDaoManager.listByHostId(host.getId()).get(0);
    }

    /**
     * A cluster (one server per zone) that uses the service, with a tenant that has arbitration on in the
     * cluster and the metadb (the other tenants off, as the tenant sync records them).
     */
    protected ObClusterEntity linkedCluster(ArbitrationServiceEntity service, int zones) {
        ObClusterEntity cluster = newCluster(OB_VERSION, zones, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        clusterDaoManager.updateAllClusterArbitration(List.of(cluster.getId()), service.getId());
        TenantOperator operator = obOperatorFactory.createTenantOperator(cluster.getId());
        operator.changeArbitrationServiceStatus(tenant.getName(), TenantArbitrationStatus.ENABLED);
        await().atMost(Duration.ofSeconds(30)).until(() -> operator.listTenant().stream().anyMatch(
                t -> t.getTenantId().equals(tenant.getObTenantId())
                        && t.getArbitrationServiceStatus() == TenantArbitrationStatus.ENABLED));
        tenantDaoManager.listTenant(cluster.getId()).forEach(t -> tenantDaoManager.updateArbitrationStatus(t.getId(),
                t.getId().equals(tenant.getId()) ? TenantArbitrationStatus.ENABLED : TenantArbitrationStatus.DISABLED));
        return clusterDaoManager.nullSafeGetCluster(cluster.getId());
    }

    /** Stops the observer of the cluster's first server: its tenant under arbitration runs degraded. */
    protected void degrade(ObClusterEntity cluster) {
        ObServerEntity server = cluster.getServers().get(0);
        remoteExecutorFactory.createAgentExecutor(server.getHostId())
                .stopObServerProcess(StopObServerProcessRequest.builder().port(server.getPort()).build());
        await().atMost(Duration.ofSeconds(30)).until(
                () -> !obOperatorFactory.createArbitrationOperator(cluster.getId()).listDegradedObLogStream().isEmpty());
    }

    /** The observer of the service stops (the process dies). */
    protected void kill(ArbitrationServiceEntity service) {
        remoteExecutorFactory.createAgentExecutor(service.getHost().getId())
                .stopObServerProcess(StopObServerProcessRequest.builder().port(service.getSvrPort()).build());
    }

    protected boolean running(ArbitrationServiceEntity service) {
        return hostOperationService.processExists(service.getHost().getId(), "observer", service.getSvrPort());
    }
}
