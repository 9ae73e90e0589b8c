/*
 * Job tests that build clusters and tenants through helpers inherited from JobTestSupport and run
 * real checks against them. They cover failover, disconnect and switchover pre-checks in
 * ObTenantOperationChecker, service name conflicts and version rules in ServiceNameChecker, and
 * the change input StandbyRecoveryDelayHelper builds for a NETWORK standby. Pre-check results are
 * compared through codes(), which keeps only items that are not warnings, so warnings never affect
 * these assertions.
 */
package com.veldevel.ocp.obops.internal.tenant.helper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.executor.model.ob.request.StopObServerProcessRequest;
import com.veldevel.ocp.obops.helper.ServiceNameChecker;
import com.veldevel.ocp.obops.tenant.ObTenantOperationChecker;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.SwitchoverPreCheckResult;
import com.veldevel.ocp.obops.tenant.param.SwitchoverObTenantParam;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TenantCheckerJobTest extends JobTestSupport {

    @Autowired
    private ObTenantOperationChecker checker;
    @Autowired
    private ServiceNameChecker serviceNameChecker;
    @Autowired
    private StandbyRecoveryDelayHelper recoveryDelayHelper;

    /** tenant1 J21: failover waits for a dead primary; a primary, or a standby beside its primary, is refused. */
    @Test
    void checksFailoverAndDisconnect() {
        // The local standby shares its primary's cluster; the other standby gets a cluster of its
        // own.
        ObClusterEntity primaryCluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity primary = newTenant(primaryCluster, uniqueName("p"), TenantMode.MYSQL);
        ObTenantEntity local = newStandbyTenant(primaryCluster, uniqueName("l"), primary);
        ObTenantEntity standby = newStandbyTenant(newCluster(OB_VERSION, 1, 1), uniqueName("s"), primary);

        // While the primary is up, failover is refused with that single code.
        assertThat(codes(checker.failoverPreCheck(standby)))
                .containsExactly(code(ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_ALIVE));
        assertThat(checker.disconnectStandbyTenantPreCheck(standby).isValid()).isTrue();
        assertThat(codes(checker.disconnectStandbyTenantPreCheck(primary)))
                .containsExactly(code(ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID));
        // Batch checks report per tenant; the local standby is refused for sharing a cluster with
        // its primary.
        List<ObTenantPreCheckResult> batch =
                checker.batchFailoverObTenantPreCheck(List.of(standby.getId(), local.getId()));
        assertThat(batch).filteredOn(r -> r.getTenantId().equals(local.getId())).singleElement()
                .satisfies(r -> assertThat(codes(r))
                        .containsExactly(code(ErrorCodes.OB_STANDBY_TENANT_IN_SAME_CLUSTER_WITH_PRIMARY_TENANT)));
        assertThat(codes(checker.failoverPreCheck(primary)))
                .containsExactly(code(ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID));

        // Stops the observer process of the primary cluster's first server through the agent on
        // its host, taking the primary down.
        ObServerEntity server = primaryCluster.getServers().get(0);
        remoteExecutorFactory.createAgentExecutor(server.getHostId())
                .stopObServerProcess(StopObServerProcessRequest.builder().port(server.getPort()).build());

        // The primary is not seen as down at once, so the check is retried every half second for
        // up to 20 seconds, ending early once it passes.
        long deadline = System.currentTimeMillis() + 20_000;
        ObTenantPreCheckResult result = checker.failoverPreCheck(standby);
        while (!result.isValid() && System.currentTimeMillis() < deadline) {
            pause();
            result = checker.failoverPreCheck(standby);
        }
        // After the primary is gone only warnings remain, and the result names the lost primary.
        assertThat(result.getCheckResults()).allMatch(ObTenantPreCheckResult.PreCheckResult::isWarning);
        assertThat(result.isValid()).isTrue();
        assertThat(result.getPrimaryTenantInfo().getTenantName()).isEqualTo(primary.getName());
    }

    /** tenant1 J22: a syncing pair may switch over; a "standby" that is a primary is refused. */
    @Test
    void checksSwitchover() {
        ObTenantEntity primary = newTenant(newCluster(OB_VERSION, 1, 1), uniqueName("p"), TenantMode.MYSQL);
        ObClusterEntity standbyCluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity standby = newStandbyTenant(standbyCluster, uniqueName("s"), primary);
        ObTenantEntity other = newTenant(standbyCluster, uniqueName("o"), TenantMode.MYSQL);

        // A primary and its own standby form a valid pair.
        SwitchoverPreCheckResult ok = checker.switchoverPreCheck(pair(primary, standby));

        assertThat(ok.getStandbyCheckResults()).singleElement().satisfies(r -> assertThat(r.getCheckResults())
                .allMatch(ObTenantPreCheckResult.PreCheckResult::isWarning));
        assertThat(ok.isValid()).isTrue();
        // Here the "standby" is a primary on the standby cluster and is refused for its role.
        SwitchoverPreCheckResult bad = checker.switchoverPreCheck(pair(primary, other));
        assertThat(bad.isValid()).isFalse();
        assertThat(codes(bad.getStandbyCheckResults().get(0)))
                .containsExactly(code(ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID));
        // Both pairs share a primary and come back as one result. Its standby ids list the real
        // standby first, though the pairs were passed the other way round.
        List<SwitchoverPreCheckResult> batch = checker.batchSwitchoverPreCheck(List.of(pair(primary, other),
                pair(primary, standby)));
        assertThat(batch).singleElement().satisfies(r -> {
            assertThat(r.isValid()).isTrue();
            assertThat(r.getStandbyCheckResults()).extracting(ObTenantPreCheckResult::getTenantId)
                    .containsExactly(standby.getId(), other.getId());
        });
    }

    /** tenant1 J23: a valid service name in use is refused for others, not for its own tenant. */
    @Test
    void checksServiceNames() {
        ObClusterEntity cluster = newCluster("4.2.5.5", 1, 1);
        ObTenantEntity owner = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        ObTenantEntity other = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        String name = uniqueName("svc");
        // Marks the name valid and owned by the first tenant.
        tenantDaoManager.updateServiceName(owner.getId(), name, ServiceNameStatus.VALID);

        assertThatCode(() -> serviceNameChecker.checkObVersionForServiceName(cluster)).doesNotThrowAnyException();
        // The owner may keep its own name, and an unused name passes the existence check.
        assertThatCode(() -> serviceNameChecker.checkServiceNameNoConflict(owner, name)).doesNotThrowAnyException();
        assertThatCode(() -> serviceNameChecker.checkValidServiceNameNotExists(uniqueName("svc")))
                .doesNotThrowAnyException();
        // Another tenant asking for the same name is both reported and refused.
        assertThat(serviceNameChecker.isServiceNameConflict(other, name)).isTrue();
        assertThatThrownBy(() -> serviceNameChecker.checkServiceNameNoConflict(other, name))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_STANDBY_TENANT_SERVICE_NAME_ALREADY_EXISTS);
        assertThatThrownBy(() -> serviceNameChecker.checkValidServiceNameNotExists(name))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_STANDBY_TENANT_SERVICE_NAME_ALREADY_EXISTS);
        // The version is changed in the store, so the cluster is read again for the new value to
        // be seen.
        clusterDaoManager.updateClusterVersion(cluster.getId(), OB_VERSION);
        assertThatThrownBy(() -> serviceNameChecker.checkObVersionForServiceName(
                clusterDaoManager.nullSafeGetCluster(cluster.getId())))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID);
    }

    /** tenant1 J24: a delay for a NETWORK standby: the primary's login and access points; LOG_BACKUP needs a config. */
    @Test
    void buildsRecoveryDelayChange() {
        ObClusterEntity primaryCluster = newCluster("4.4.1.0", 1, 1);
        ObTenantEntity primary = newTenant(primaryCluster, uniqueName("p"), TenantMode.MYSQL);
        ObTenantEntity standby = newStandbyTenant(newCluster("4.4.1.0", 1, 1), uniqueName("s"), primary);

        assertThatCode(() -> recoveryDelayHelper.validate(standby, 60L)).doesNotThrowAnyException();
        // A fresh NETWORK standby reports zero delay.
        assertThat(recoveryDelayHelper.resolveRecoveryDelaySeconds(standby, null)).isZero();
        ChangeLogRestoreSourceInput input = recoveryDelayHelper.buildChangeInput(standby, 60L);

        assertThat(input.getLogTransportMode()).isEqualTo(LogTransportMode.NETWORK);
        assertThat(input.getPrimaryTenant()).isEqualTo(primary.getName());
        // The input logs in to the primary as root with the support class's password, through the
        // primary cluster's only server.
        assertThat(input.getPrimaryUsername()).isEqualTo("root");
        assertThat(input.getPrimaryPassword()).isEqualTo(PASSWORD);
        assertThat(input.getAccessPointList()).extracting(ObAccessPoint::getSvrIp)
                .containsExactly(primaryCluster.getServers().get(0).getIp());
        assertThat(input.getRecoveryDelaySeconds()).isEqualTo(60L);
        // The primary has no log backup running.
        assertThat(recoveryDelayHelper.isPrimaryLogBackupOn(primary)).isFalse();
        // After the standby is switched to LOG_BACKUP and read again, building fails because no
        // log backup config is set.
        tenantDaoManager.updateLogTransportMode(standby.getId(), LogTransportMode.LOG_BACKUP);
        ObTenantEntity logBackupStandby = tenantDaoManager.nullSafeGetTenant(standby.getId());
        assertThatThrownBy(() -> recoveryDelayHelper.buildChangeInput(logBackupStandby, 60L))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET);
    }

    /**
     * A switchover request that does not start a log backup.
     */
    private static SwitchoverObTenantParam pair(ObTenantEntity primary, ObTenantEntity standby) {
        return SwitchoverObTenantParam.builder().tenantId(primary.getId()).standbyTenantId(standby.getId())
                .startLogBackup(false).build();
    }

    /** The codes of the invalid (not warning) items. */
    private static List<String> codes(ObTenantPreCheckResult result) {
        return result.getCheckResults().stream().filter(r -> !r.isWarning())
                .map(ObTenantPreCheckResult.PreCheckResult::getErrorCode).collect(Collectors.toList());
    }

    private static String code(ErrorCode errorCode) {
        return errorCode.getCode();
    }

    /**
     * Sleeps half a second and, if interrupted, sets the interrupt flag again. Later sleeps then
     * return at once, so the polling loop still ends at its deadline.
     */
    private static void pause() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
