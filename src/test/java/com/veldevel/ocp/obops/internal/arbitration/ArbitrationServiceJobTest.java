/*
 * Integration tests of a single arbitration service through creation, refused creation, stop and
 * start, restart after its process died, upgrade and deletion. Each checks the stored entity and
 * the host: processes, packages, host service reservation and the version read from the install
 * path. The param helper defaults to port 2922 and /home/admin/arb2, apart from newService's 2912
 * and /home/admin/arb. A refused creation on an existing service's host therefore collides only in
 * the field a case overrides. Helpers that return a task leave waiting to the caller.
 */
package com.veldevel.ocp.obops.internal.arbitration;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObParameterType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationParameterEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationParameterRepository;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.executor.model.ob.request.GetObVersionRequest;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.obops.arbitration.helper.ArbitrationVersionUtils;
import com.veldevel.ocp.obops.arbitration.param.CreateArbitrationServiceParam;
import com.veldevel.ocp.obops.arbitration.param.StartArbitrationRequest;
import com.veldevel.ocp.obops.arbitration.param.StopArbitrationRequest;
import com.veldevel.ocp.obops.arbitration.param.UpgradeArbitrationServiceParam;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.internal.arbitration.job.CheckAllArbitrationServiceJob;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ArbitrationServiceJobTest extends ArbitrationJobTestSupport {

    @Autowired
    private HostServiceManager hostServiceManager;
    @Autowired
    private ArbitrationParameterRepository parameterRepository;

    /** J1: the service is installed and started on a free host and recorded RUNNING. */
    @Test
    void createsArbitrationService() {
        HostEntity host = newHost(newIdc().getId());
        // 2912 and 2913 equal ARB_PORT and ARB_PORT + 1; the monitor port is set only where the
        // version supports one.
        CreateArbitrationServiceParam param = CreateArbitrationServiceParam.builder().hostId(host.getId())
                .rpmName(obPackage(OB_VERSION)).svrPort(2912).installPath("/home/admin/arb").runUser(RUN_USER)
                .monitorPort(ArbitrationVersionUtils.isMonitorPortSupported(OB_VERSION) ? 2913 : null).build();

        awaitSuccess(arbitrationService.createArbitrationService(param));

        List<ArbitrationServiceEntity> services = arbitrationDaoManager.listByHostId(host.getId());
        assertThat(services).hasSize(1);
        ArbitrationServiceEntity service = services.get(0);
        assertThat(service.getStatus()).isEqualTo(ArbitrationServiceStatus.RUNNING);
        assertThat(service.getSvrIp()).isEqualTo(host.getInnerIpAddress());
        // The check uses startsWith because the stored version carries a build suffix after the
        // base version.
        assertThat(service.getVersion()).startsWith(OB_VERSION);
        assertThat(hostServiceManager.isServiceOnHost(HostServiceType.ARBITRATION, host.getId())).isTrue();
        List<ProcessInfo> observers = processes(host.getId(), "observer");
        assertThat(observers).hasSize(1);
        assertThat(observers.get(0).getPorts()).contains(2912);
        assertThat(observers.get(0).getCwd()).isEqualTo("/home/admin/arb");
        // The command line must show the observer started in arbitration mode.
        assertThat(observers.get(0).getStartCommand()).contains("-m arbitration");
    }

    /** J1 refused: an ob host, parameters the version lacks or without unit, a used path, no user, an old rpm. */
    @Test
    void refusesCreateOnBadInput() {
        // The existing service occupies its host and ARB_HOME, which the path refusals below
        // reuse.
        ArbitrationServiceEntity existing = newService(OB_VERSION);
        Long hostId = existing.getHost().getId();
        HostEntity obHost = newHost(newIdc().getId());
        // Reserving obHost for an OB cluster makes it a host on which arbitration is refused.
        hostServiceManager.reserveHostInternal(obHost.getId(), HostServiceType.OB_CLUSTER, uniqueName("c"),
                OB_VERSION, null);
        String newer = parameter("4.3.0.0", ObParameterType.INT);
        // A capacity parameter given as a bare "1024" is refused for lacking a unit.
        String capacity = parameter("4.0.0.0", ObParameterType.CAPACITY);

        assertCode(() -> create(param(obHost.getId())), ErrorCodes.ARBITRATION_OB_SERVER_ON_HOST_NOT_ALLOWED);
        assertCode(() -> create(param(hostId).startupParameters(ObStartupParameters.fromMap(Map.of(newer, "1")))),
                ErrorCodes.OB_SERVER_PARAMETER_NOT_SUPPORT);
        assertCode(() -> create(param(hostId).startupParameters(ObStartupParameters.fromMap(Map.of(capacity, "1024")))),
                ErrorCodes.OB_PARAMETER_UNIT_REQUIRED);
        assertCode(() -> create(param(hostId).installPath(ARB_HOME)), ErrorCodes.ARBITRATION_INSTALL_PATH_ALREADY_BE_OCCUPIED);
        // The parent directory /home/admin of the used path also counts as occupied.
        assertCode(() -> create(param(hostId).installPath("/home/admin")),
                ErrorCodes.ARBITRATION_INSTALL_PATH_ALREADY_BE_OCCUPIED);
        assertCode(() -> create(param(hostId).runUser("nobody")), ErrorCodes.COMPUTE_HOST_USER_NOT_EXIST);
        assertCode(() -> create(param(hostId).rpmName(obPackage(OB_VERSION).replace(OB_VERSION, "4.0.0.0"))),
                ErrorCodes.ARBITRATION_INVALID_OB_SERVER_VERSION);
        // The refused creations leave only the existing service on its host and nothing on obHost.
        assertThat(arbitrationDaoManager.listByHostId(hostId)).containsExactly(existing);
        assertThat(arbitrationDaoManager.listByHostId(obHost.getId())).isEmpty();
    }

    /** J3 stop and J4 start; a stopped service can't be stopped again. */
    @Test
    void stopsAndStartsService() {
        ArbitrationServiceEntity service = newService(OB_VERSION);

        awaitSuccess(arbitrationService.stopArbitrationService(service.getId(), new StopArbitrationRequest()));
        assertThat(status(service)).isEqualTo(ArbitrationServiceStatus.STOPPED);
        assertThat(running(service)).isFalse();
        // A second stop on a STOPPED service is refused for its status.
        assertCode(() -> arbitrationService.stopArbitrationService(service.getId(), new StopArbitrationRequest()),
                ErrorCodes.ARBITRATION_INVALID_SERVICE_STATUS);

        awaitSuccess(arbitrationService.startArbitrationService(service.getId(), new StartArbitrationRequest()));
        assertThat(status(service)).isEqualTo(ArbitrationServiceStatus.RUNNING);
        assertThat(running(service)).isTrue();
    }

    /**
     * J5 restart: a service whose process died (UNAVAILABLE) restarts although a tenant of its cluster runs
     * degraded; while RUNNING it could not even be stopped then.
     */
    @Test
    void restartsUnavailableService() {
        ArbitrationServiceEntity service = newService(OB_VERSION);
        // The cluster has two zones with one server each; degrade stops the first server, leaving
        // the tenant under arbitration degraded.
        degrade(linkedCluster(service, 2));
        // While RUNNING, the service cannot even be stopped with a degraded tenant in its cluster.
        assertCode(() -> arbitrationService.stopArbitrationService(service.getId(), new StopArbitrationRequest()),
                ErrorCodes.ARBITRATION_CLUSTER_HAVE_DEGRADED_TENANT);
        kill(service);
        // The check job runs directly and synchronously, so the status becomes UNAVAILABLE without
        // waiting for a schedule.
        new CheckAllArbitrationServiceJob().run();
        assertThat(status(service)).isEqualTo(ArbitrationServiceStatus.UNAVAILABLE);

        // The restart is accepted even though the tenant is still degraded.
        awaitSuccess(arbitrationService.restartArbitrationService(service.getId()));

        assertThat(status(service)).isEqualTo(ArbitrationServiceStatus.RUNNING);
        assertThat(running(service)).isTrue();
    }

    /** J6 upgrade with its linked cluster; refused for the same version or one the cluster can't work with. */
    @Test
    void upgradesService() {
        ArbitrationServiceEntity service = newService(OB_VERSION);
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        clusterDaoManager.updateAllClusterArbitration(List.of(cluster.getId()), service.getId());
        assertCode(() -> upgrade(service, OB_VERSION), ErrorCodes.ARBITRATION_UPGRADE_TARGET_VERSION_INVALID);
        assertCode(() -> upgrade(service, "4.3.5.0"), ErrorCodes.ARBITRATION_OB_VERSION_NOT_MATCHED);
        // Same base version with the next build: if BUILD_NUMBER is 100 the target is OB_VERSION +
        // "-101", and it is accepted.
        awaitSuccess(upgrade(service, OB_VERSION + "-" + (Long.parseLong(BUILD_NUMBER) + 1)));

        awaitSuccess(upgrade(service, "4.3.0.0"));

        ArbitrationServiceEntity upgraded = arbitrationDaoManager.nullSafeGet(service.getId());
        assertThat(upgraded.getStatus()).isEqualTo(ArbitrationServiceStatus.RUNNING);
        assertThat(upgraded.getVersion()).startsWith("4.3.0.0-");
        assertThat(running(service)).isTrue();
        assertThat(remoteExecutorFactory.createAgentExecutor(service.getHost().getId()).getObVersionFromCmdline(
                GetObVersionRequest.builder().installPath(ARB_HOME).build()).getObVersion()).isEqualTo("4.3.0.0-" + BUILD_NUMBER);
        // The cluster still links to the same, now upgraded, service.
        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getArbitrationService()).isEqualTo(upgraded);
    }

    /** J7 delete: process stopped, package and files removed, host released, row gone. */
    @Test
    void deletesService() {
        ArbitrationServiceEntity service = newService(OB_VERSION);
        Long hostId = service.getHost().getId();

        awaitSuccess(arbitrationService.deleteArbitrationService(service.getId()));

        assertThat(arbitrationDaoManager.listByHostId(hostId)).isEmpty();
        assertThat(running(service)).isFalse();
        assertThat(hostServiceManager.isServiceOnHost(HostServiceType.ARBITRATION, hostId)).isFalse();
        // Deletion also uninstalls the package and removes the binary, so no version can be read
        // from the install path.
        assertThat(hostOperationService.getPackageInfo(hostId, "oceanbase")).isEmpty();
        assertThat(remoteExecutorFactory.createAgentExecutor(hostId).getObVersionFromCmdline(
                GetObVersionRequest.builder().installPath(ARB_HOME).build()).getObVersion()).isNull();
    }

    private ArbitrationServiceStatus status(ArbitrationServiceEntity service) {
        return arbitrationDaoManager.nullSafeGet(service.getId()).getStatus();
    }

    /**
     * The helper returns the task without waiting; callers either await it or expect a refusal.
     */
    private TaskInstance upgrade(ArbitrationServiceEntity service, String version) {
        return arbitrationService.upgradeArbitrationService(service.getId(),
                UpgradeArbitrationServiceParam.builder().rpmName(obPackage(version)).build());
    }

    private CreateArbitrationServiceParam.CreateArbitrationServiceParamBuilder param(Long hostId) {
        return CreateArbitrationServiceParam.builder().hostId(hostId).rpmName(obPackage(OB_VERSION)).svrPort(2922)
                .installPath("/home/admin/arb2").runUser(RUN_USER);
    }

    /**
     * The returned task is dropped; this helper serves only cases expected to be refused.
     */
    private void create(CreateArbitrationServiceParam.CreateArbitrationServiceParamBuilder param) {
        arbitrationService.createArbitrationService(param.build());
    }

    /**
     * The helper saves a parameter definition with a unique name for the given version and type,
     * and returns that name for use as a startup parameter key.
     */
    private String parameter(String version, ObParameterType type) {
        ArbitrationParameterEntity parameter = new ArbitrationParameterEntity();
        parameter.setName(uniqueName("arb_param"));
        parameter.setVersion(version);
        parameter.setType(type);
        return parameterRepository.save(parameter).getName();
    }
}
