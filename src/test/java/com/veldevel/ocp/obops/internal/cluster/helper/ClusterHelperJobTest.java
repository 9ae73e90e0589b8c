/*
 * Tests ObClusterOperationChecker and ObProxyroPasswordHandler against metadb rows built with the
 * ArbitrationJobTestSupport helpers. Each test creates its own clusters, services and hosts, so no
 * test depends on another. A test then runs a pre-check and asserts one of three things: the
 * failed-item messages, the error codes collected in a CommonCheckResult, or the error code of a
 * thrown exception through assertCode. The failover port check and the take-over password read
 * reach real servers through the remote executor and a SQL connection, so the order of steps
 * inside those tests matters.
 */
package com.veldevel.ocp.obops.internal.cluster.helper;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.common.CommonCheckResult.CheckErrorItem;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterOrigin;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.executor.model.ob.request.StopObServerProcessRequest;
import com.veldevel.ocp.obops.cluster.model.ServerIdentify;
import com.veldevel.ocp.obops.cluster.param.BatchAddArbitrationParam;
import com.veldevel.ocp.obops.cluster.param.BatchReplaceArbitrationParam;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.TakeOverClusterPreCheckParam;
import com.veldevel.ocp.obops.internal.arbitration.ArbitrationJobTestSupport;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ClusterHelperJobTest extends ArbitrationJobTestSupport {

    @Autowired
    private ObClusterOperationChecker checker;
    @Autowired
    private ObProxyroPasswordHandler proxyroPasswordHandler;

    /**
     * Saves a RUNNING, VALID, CREATED cluster row with snapshotId 0 and sets no servers on it. It
     * suits standbys and arbitration candidates, where only the name, obClusterId, type and
     * version are read.
     */
    private ObClusterEntity bareCluster(String name, Long obClusterId, ObClusterType type, String version) {
        return clusterDaoManager.save(ObClusterEntity.builder().name(name).obClusterId(obClusterId).type(type)
                .status(ObClusterStatus.RUNNING).syncStatus(ObSyncStatus.VALID).origin(ObClusterOrigin.CREATED)
                .obVersion(version).snapshotId(0L).creator(RUN_USER).build());
    }

    /**
     * Keeps the error codes in their original order, so containsExactly also checks the order in
     * which the rules reported.
     */
    private static List<String> codes(CommonCheckResult result) {
        return result.getErrors().stream().map(CheckErrorItem::getErrorCode).toList();
    }

    /** J42: a synced 3.x standby may switch over and disconnect under a free name; live ports block failover. */
    @Test
    void preChecksSwitchAndDisconnect() {
        ObClusterEntity primary = newCluster("3.2.4.0", 1, 1);
        // The standby reuses the primary's name with a fresh obClusterId; the shared name is what
        // pairs the two clusters here.
        ObClusterEntity standby = bareCluster(primary.getName(), clusterDaoManager.generateObClusterId(),
                ObClusterType.STANDBY, "3.2.4.0");

        assertThat(checker.switchoverPreCheck(standby.getId()).getFailedItems()).isEmpty();
        // A name no cluster holds gives no failed item, while the primary's own name gives exactly
        // one failed item.
        assertThat(checker.disconnectStandbyPreCheck(standby.getId(), uniqueName("c")).getFailedItems()).isEmpty();
        assertThat(checker.disconnectStandbyPreCheck(standby.getId(), primary.getName()).getFailedItems())
                .containsExactly("Cluster name " + primary.getName() + " is already in use");

        ObServerEntity server = primary.getServers().get(0);
        // Identifies the primary's first observer by IP, RPC port and SQL port, which is the shape
        // the failover port check takes.
        List<ServerIdentify> servers = List.of(new ServerIdentify(server.getIp(), server.getPort(), server.getSqlPort()));
        // A new host in a new IDC serves as the place the ports are probed from.
        Long probe = newHost(newIdc().getId()).getId();
        // The primary's observer is still running, so the check throws the alive-process code.
        assertCode(() -> ObClusterOperationChecker.checkNotExistsObServerPortsAlive(probe, servers),
                ErrorCodes.OB_CLUSTER_FAILOVER_ALIVE_OB_SERVER_PROCESS_EXISTS);
        // Stopping the process on the server's own host frees its port; the next call depends on
        // this having happened first.
        remoteExecutorFactory.createAgentExecutor(server.getHostId())
                .stopObServerProcess(StopObServerProcessRequest.builder().port(server.getPort()).build());
        // No assertion is needed: if the check threw here, the test would fail.
        ObClusterOperationChecker.checkNotExistsObServerPortsAlive(probe, servers);
    }

    /** J43: a zone may stop unless a tenant under arbitration already runs degraded in it. */
    @Test
    void refusesToStopZoneOfDegradedTenant() {
        ObClusterEntity cluster = linkedCluster(newService(OB_VERSION), 2);
        // With no degraded tenant, stopping zone2 returns without throwing.
        checker.checkStopZoneIfTenantDegraded(cluster, List.of("zone2"));

        // Only the degrade step differs between the passing call and the refused one, which ties
        // the refusal to the degraded tenant.
        degrade(cluster);
        assertCode(() -> checker.checkStopZoneIfTenantDegraded(cluster, List.of("zone2")),
                ErrorCodes.OB_ZONE_ON_DEGRADED_TENANT_STOP_NOT_ALLOWED);
    }

    /** J44: binding to a service checks obClusterIds, existing bindings and versions; replacing checks capacity. */
    @Test
    void preChecksArbitrationBinding() {
        ArbitrationServiceEntity service = newService(OB_VERSION);
        ArbitrationServiceEntity other = newService(OB_VERSION);
        // linked is bound to service, free is unbound with the same version, newer differs only in
        // version, and sameId copies linked's obClusterId.
        ObClusterEntity linked = linkedCluster(service, 2);
        ObClusterEntity free = bareCluster(uniqueName("c"), clusterDaoManager.generateObClusterId(),
                ObClusterType.PRIMARY, OB_VERSION);
        ObClusterEntity newer = bareCluster(uniqueName("c"), clusterDaoManager.generateObClusterId(),
                ObClusterType.PRIMARY, "4.3.0.0");
        ObClusterEntity sameId = bareCluster(uniqueName("c"), linked.getObClusterId(), ObClusterType.PRIMARY, OB_VERSION);

        assertThat(checker.batchAddArbitrationPreCheck(BatchAddArbitrationParam.builder()
                .arbitrationServiceId(service.getId()).clusterIdList(List.of(free.getId())).enabledArbitration(true)
                .build()).isValid()).isTrue();
        // sameId collides with the obClusterId already bound to service, so exactly one code is
        // reported.
        assertThat(codes(checker.batchAddArbitrationPreCheck(BatchAddArbitrationParam.builder()
                .arbitrationServiceId(service.getId()).clusterIdList(List.of(sameId.getId())).enabledArbitration(false)
                .build()))).containsExactly(ErrorCodes.ARBITRATION_DUPLICATE_OB_CLUSTER_ID_NOT_ALLOWED.getCode());
        // Two clusters fail for two different reasons, and the codes come back in this order:
        // already associated, then version mismatch.
        assertThat(codes(checker.batchAddArbitrationPreCheck(BatchAddArbitrationParam.builder()
                .arbitrationServiceId(other.getId()).clusterIdList(List.of(linked.getId(), newer.getId()))
                .enabledArbitration(false).build()))).containsExactly(ErrorCodes.ARBITRATION_ALREADY_ASSOCIATED.getCode(),
                        ErrorCodes.ARBITRATION_OB_VERSION_NOT_MATCHED.getCode());
        // Moving linked from its current service to other passes the replace pre-check.
        assertThat(checker.batchReplaceArbitrationPreCheck(BatchReplaceArbitrationParam.builder()
                .arbitrationServiceId(other.getId()).clusterIdList(List.of(linked.getId())).build()).isValid()).isTrue();
        // An unknown service id throws not found instead of returning a result with errors.
        assertCode(() -> checker.batchReplaceArbitrationPreCheck(BatchReplaceArbitrationParam.builder()
                .arbitrationServiceId(Long.MAX_VALUE).clusterIdList(List.of(linked.getId())).build()),
                ErrorCodes.COMMON_NOT_FOUND);
    }

    /**
     * Builds a creation param with only type, name, full version and proxyro password set; every
     * other field stays at its default.
     */
    private static CreateObClusterParam create(ObClusterType type, String name, String version, String password) {
        CreateObClusterParam param = new CreateObClusterParam();
        param.setType(type);
        param.setName(name);
        param.setFullVersion(version);
        param.setObproxyUserPassword(password);
        return param;
    }

    /** J45: a standby reuses the stored password, 4.x takes the given or a random one, take-over reads the live one. */
    @Test
    void findsProxyroPassword() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        String name = cluster.getName();
        // The full version has the form version-build, for example OB_VERSION followed by a dash
        // and BUILD_NUMBER.
        String fullVersion = OB_VERSION + "-" + BUILD_NUMBER;

        // A standby with no version and no password gets the PASSWORD stored for the cluster of
        // the same name.
        assertThat(proxyroPasswordHandler.getOrGenerateProxyroPasswd(create(ObClusterType.STANDBY, name, null, null)))
                .isEqualTo(PASSWORD);
        assertThat(proxyroPasswordHandler.getOrGenerateProxyroPasswd(create(ObClusterType.PRIMARY, name, fullVersion,
                "Given_pw1"))).isEqualTo("Given_pw1");
        // With no password given, each call generates a fresh value, so two calls must differ.
        String generated = proxyroPasswordHandler.getOrGenerateProxyroPasswd(
                create(ObClusterType.PRIMARY, name, fullVersion, null));
        assertThat(generated).isNotBlank().isNotEqualTo(proxyroPasswordHandler.getOrGenerateProxyroPasswd(
                create(ObClusterType.PRIMARY, name, fullVersion, null)));

        ObServerEntity server = cluster.getServers().get(0);
        // The take-over param points at the first server's SQL port and logs in with the root sys
        // password.
        TakeOverClusterPreCheckParam takeOver = new TakeOverClusterPreCheckParam();
        takeOver.setAddress(server.getIp());
        takeOver.setPort(server.getSqlPort());
        takeOver.setClusterName(name);
        takeOver.setObClusterId(cluster.getObClusterId());
        takeOver.setRootSysPassword(PASSWORD);
        assertThat(proxyroPasswordHandler.getProxyroPasswd(takeOver, name, ObClusterType.PRIMARY)).isEqualTo(PASSWORD);
        // The live value is read for both the PRIMARY and the STANDBY type.
        assertThat(proxyroPasswordHandler.getProxyroPasswd(takeOver, name, ObClusterType.STANDBY)).isEqualTo(PASSWORD);
        takeOver.setVpcName(uniqueName("vpc"));
        // An unknown VPC name makes the live read fail with the VPC-not-found code.
        assertCode(() -> proxyroPasswordHandler.getProxyroPasswd(takeOver, name, ObClusterType.PRIMARY),
                ErrorCodes.COMPUTE_VPC_NOT_FOUND);
        takeOver.setProxyroPassword("Given_pw1");
        // A given proxyro password is returned even though the unknown VPC name is still set, so
        // no VPC lookup fails first.
        assertThat(proxyroPasswordHandler.getProxyroPasswd(takeOver, name, ObClusterType.PRIMARY)).isEqualTo("Given_pw1");
    }
}
