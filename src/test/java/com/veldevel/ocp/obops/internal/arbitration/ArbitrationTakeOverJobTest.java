/*
 * Integration test of moving an arbitration service out of management and then taking its
 * still-running process over again. The steps run in a fixed order. Delete is refused while a
 * cluster is linked. moveOut drops the service rows, the cluster link and the host service entry.
 * takeOverPreCheck reads the process's version, path, user and clusters. takeOver creates the
 * service again and relinks the cluster and its tenants. The refusals at the end rely on the
 * adopted service existing, so the steps cannot be reordered.
 */
package com.veldevel.ocp.obops.internal.arbitration;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.obops.arbitration.model.RelatedCluster;
import com.veldevel.ocp.obops.arbitration.param.TakeOverArbitrationParam;
import com.veldevel.ocp.obops.arbitration.param.TakeOverArbitrationPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult.PreCheckResult;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ArbitrationTakeOverJobTest extends ArbitrationJobTestSupport {

    /**
     * Tells whether the host has an ARBITRATION service entry, which moveOut clears and takeOver
     * restores.
     */
    @Autowired
    private HostServiceManager hostServiceManager;

    /**
     * J11 move out (the process keeps running, the cluster loses the link) and J10 take over of that process
     * (cluster and tenant linked again). Refused: deleting a service a cluster uses, moving out one in an
     * operation, taking over a port already managed, nothing or a normal observer on the port.
     */
    @Test
    void movesOutAndTakesOverService() {
        ArbitrationServiceEntity service = newService(OB_VERSION);
        ObClusterEntity cluster = linkedCluster(service, 1);
        Long hostId = service.getHost().getId();
        // Delete is refused while the cluster is still linked, so moveOut is the way to detach the
        // service without stopping the process.
        assertCode(() -> arbitrationService.deleteArbitrationService(service.getId()),
                ErrorCodes.ARBITRATION_HAVE_RELATED_OB_CLUSTER);

        arbitrationService.moveOut(service.getId());

        // After moveOut the host lists no arbitration services and the cluster has no link, yet
        // the process is still running.
        assertThat(arbitrationDaoManager.listByHostId(hostId)).isEmpty();
        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getArbitrationService()).isNull();
        assertThat(hostServiceManager.isServiceOnHost(HostServiceType.ARBITRATION, hostId)).isFalse();
        assertThat(running(service)).isTrue();

        // Targets the same host and ARB_PORT, with the third argument null and the description
        // "taken over".
        TakeOverArbitrationParam param = new TakeOverArbitrationParam(hostId, ARB_PORT, null, "taken over");
        TakeOverArbitrationPreCheckResult check = arbitrationService.takeOverPreCheck(param);
        assertThat(check.isCheckSuccess()).isTrue();
        // The pre-check reads the version from the process as OB_VERSION plus "-" plus
        // BUILD_NUMBER. The adopted entity is later compared against service.getVersion().
        assertThat(check.getVersion()).isEqualTo(OB_VERSION + "-" + BUILD_NUMBER);
        assertThat(check.getInstallPath()).isEqualTo(ARB_HOME);
        assertThat(check.getRunUser()).isEqualTo(RUN_USER);
        // The pre-check finds the cluster that still uses this process, even though moveOut
        // removed its link.
        assertThat(check.getRelatedClusters()).extracting(RelatedCluster::getId).containsExactly(cluster.getId());

        ArbitrationServiceInfo info = arbitrationService.takeOver(param);

        ArbitrationServiceEntity adopted = arbitrationDaoManager.nullSafeGet(info.getId());
        assertThat(adopted.getStatus()).isEqualTo(ArbitrationServiceStatus.RUNNING);
        assertThat(adopted.getDescription()).isEqualTo("taken over");
        assertThat(adopted.getVersion()).isEqualTo(service.getVersion());
        // The cluster points to the adopted entity again, and at least one tenant has arbitration
        // ENABLED again.
        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getArbitrationService()).isEqualTo(adopted);
        assertThat(tenantDaoManager.listTenant(cluster.getId())).extracting(t -> t.getArbitrationStatus())
                .contains(TenantArbitrationStatus.ENABLED);
        assertThat(hostServiceManager.isServiceOnHost(HostServiceType.ARBITRATION, hostId)).isTrue();

        // A service in UPGRADING counts as being in an operation, so moveOut is refused. The
        // status is then set back to RUNNING so the later checks start from a normal service.
        arbitrationDaoManager.updateArbitrationStatus(adopted.getId(), ArbitrationServiceStatus.UPGRADING);
        assertCode(() -> arbitrationService.moveOut(adopted.getId()), ErrorCodes.ARBITRATION_INVALID_SERVICE_STATUS);
        arbitrationDaoManager.updateArbitrationStatus(adopted.getId(), ArbitrationServiceStatus.RUNNING);
        // The port now belongs to a managed service, so the pre-check fails with only the
        // port-occupied code, and takeOver reports a failed pre-check.
        assertThat(errors(param)).containsExactly(ErrorCodes.ARBITRATION_SVR_PORT_ALREADY_BE_OCCUPIED.getCode());
        assertCode(() -> arbitrationService.takeOver(param), ErrorCodes.ARBITRATION_TAKE_OVER_PRE_CHECK_FAILED);
        // On a cluster server's host, ARB_PORT has no process at all. The server's own port runs
        // an observer that was not started in arbitration mode. Each case yields exactly one error
        // code.
        ObServerEntity server = cluster.getServers().get(0);
        assertThat(errors(new TakeOverArbitrationParam(server.getHostId(), ARB_PORT, null, null)))
                .containsExactly(ErrorCodes.COMPUTE_HOST_PROCESS_NOT_EXISTS.getCode());
        assertThat(errors(new TakeOverArbitrationParam(server.getHostId(), server.getPort(), null, null)))
                .containsExactly(ErrorCodes.ARBITRATION_OB_NOT_START_IN_ARBITRATION_MODE.getCode());
    }

    /**
     * Runs the pre-check, asserts that it failed and returns the error codes in order, so callers
     * can match exactly the checks that failed.
     */
    private List<String> errors(TakeOverArbitrationParam param) {
        TakeOverArbitrationPreCheckResult result = arbitrationService.takeOverPreCheck(param);
        assertThat(result.isCheckSuccess()).isFalse();
        return result.getErrorInfos().stream().map(PreCheckResult::getErrorCode).toList();
    }
}
