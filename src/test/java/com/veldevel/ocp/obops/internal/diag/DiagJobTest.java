/*
 * Integration tests, run in the job context from JobTestSupport, for connection diagnosis, stored
 * status transitions, status analysis and lookup of the task operating on an object. Each test
 * builds its own cluster and tenants and drives them through login attempts or stop and delete
 * operations. It then reads the outcome through the diagnose service, the status-transition store,
 * the status analyzer or the task finder. One test changes shared state, namely database logins
 * and a server's stored SQL address, and restores the address and the tenant's login in a finally
 * block.
 */
package com.veldevel.ocp.obops.internal.diag;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.operation.OpsObjectType;
import com.veldevel.ocp.core.operation.status.StatusTransitionService;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.ServerOperationService;
import com.veldevel.ocp.obops.cluster.param.DeleteObServerRequest;
import com.veldevel.ocp.obops.cluster.param.StopObServerRequest;
import com.veldevel.ocp.obops.cluster.param.StopServerType;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obops.diag.model.ClusterConnectResult;
import com.veldevel.ocp.obops.diag.model.ClusterConnectResult.TenantConnectResult;
import com.veldevel.ocp.obops.diag.model.TenantConnectDiagnosis.PossibleReason;
import com.veldevel.ocp.obops.internal.cluster.ZoneOperationServiceImpl;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.jdbc.core.JdbcTemplate;

class DiagJobTest extends JobTestSupport {

    @Autowired
    private ObDiagnoseServiceImpl diagnoseService;
    @Autowired
    private ObStatusAnalyzeService statusAnalyzeService;
    @Autowired
    private StatusTransitionService statusTransitionService;
    @Autowired
    private ObOperationTaskFinder taskFinder;
    @Autowired
    private ServerOperationService serverOperationService;
    @Autowired
    private ZoneOperationServiceImpl zoneOperationService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private ObServerRepository serverRepository;
    @Autowired
    private ObAccessorFactory obAccessorFactory;
    @Autowired
    private ApplicationEventPublisher publisher;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /** D1: the server's SQL port is the local MariaDB, which knows the logins of sys and the first tenant only. */
    @Test
    void triesEveryLoginOfTheCluster() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity known = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        ObTenantEntity unknown = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // Logins are created as user@tenant names on the database behind jdbcTemplate, and IF NOT
        // EXISTS lets reruns pass. The unknown tenant gets no login on purpose, so its attempt is
        // refused.
        for (String login : List.of("ocp_monitor@sys", "root@sys", "root@" + known.getName())) {
            jdbcTemplate.execute("CREATE USER IF NOT EXISTS '" + login + "'@'%' IDENTIFIED BY '" + PASSWORD + "'");
        }
        ObServerEntity server = cluster.getServers().get(0);
        try {
            // Storing this local address as the server's SQL address routes every login that
            // tryConnect makes to that database.
            sqlAddress(server, "localhost", 3306);
            ClusterConnectResult result = diagnoseService.tryConnect(cluster.getId());
            assertThat(result.getSystem().isSuccessful()).isTrue();
            // Each tenant gets its own entry keyed by tenant id: sys and the known tenant connect,
            // and the unknown tenant fails.
            assertThat(result.getTenants()).extracting(TenantConnectResult::getTenantId, TenantConnectResult::isSuccessful)
                    .containsExactlyInAnyOrder(tuple(tenantDaoManager.getSysTenant(cluster.getId()).getId(), true),
                            tuple(known.getId(), true), tuple(unknown.getId(), false));
            // Exactly one entry fails, so the first unsuccessful entry is the unknown tenant's.
            TenantConnectResult refused = result.getTenants().stream().filter(t -> !t.isSuccessful()).findFirst()
                    .orElseThrow();
            assertThat(refused.getDiagnosis().getPossibleReason()).isEqualTo(PossibleReason.AUTH_FAILED);
            assertThat(refused.getDiagnosis().getConnectInfo().getTenantName()).isEqualTo(unknown.getName());

            // nothing listens there: system and sys fail, only the sys entry is given
            sqlAddress(server, "localhost", 1);
            // A refused connection is diagnosed as NO_SERVER, unlike the refused login above,
            // which gave AUTH_FAILED.
            result = diagnoseService.tryConnect(cluster.getId());
            assertThat(result.getSystem().isSuccessful()).isFalse();
            assertThat(result.getTenants()).singleElement().satisfies(t -> assertThat(t.getDiagnosis()
                    .getPossibleReason()).isEqualTo(PossibleReason.NO_SERVER));
        } finally {
            // The server's own address and port are restored even when an assertion fails, so
            // later tests can reach the cluster again. The sys logins stay in place, which the IF
            // NOT EXISTS above tolerates on the next run.
            sqlAddress(server, server.getIp(), SQL_PORT);
            jdbcTemplate.execute("DROP USER IF EXISTS 'root@" + known.getName() + "'@'%'");
        }
        // An id with no tenant still returns a result, and its diagnosis message names the id.
        assertThat(diagnoseService.tryConnectTenant(-1L).getDiagnosis().getErrorMessage()).contains("-1");
    }

    /** D2: a tenant's transition is kept with the diagnosis of the failed login that caused it. */
    @Test
    void recordsTheCauseOfATransition() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);

        // publishUnavailable makes a real login fail and publishes a NORMAL to UNAVAILABLE event
        // that carries the failure.
        publishUnavailable(tenant);

        // This is the latest transition of this tenant into UNAVAILABLE. Its reason is stored as
        // an i18n key plus arguments that include the tenant name.
        assertThat(statusTransitionService.findLatestTransition(OpsObjectType.OB_TENANT, tenant.getId(), "UNAVAILABLE"))
                .hasValueSatisfying(t -> {
                    assertThat(t.getFromStatus()).isEqualTo("NORMAL");
                    assertThat(t.getDiagnosisType()).isEqualTo("OB_CONNECT_FAILED");
                    assertThat(t.getReasonKey()).endsWith("ob-connect-failed.auth-failed.reason");
                    assertThat(t.getReasonArgs()).contains(tenant.getName());
                });
    }

    /**
     * D3: the last transition into the status explains it, in words: a tenant's from its failed login, a
     * stopped server's and zone's from what the status steps of the stops observed.
     */
    @Test
    void analysesWhyAnObjectIsUnavailable() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 3, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        ObServerEntity server = cluster.getServers().get(0);
        // The tenant's unavailability and the server's stop are both recorded before any analysis
        // is read.
        publishUnavailable(tenant);
        // Waiting on the stop task with awaitSuccess ensures its status steps have recorded their
        // transitions before they are read.
        awaitSuccess(serverOperationService.stopServer(cluster.getId(), server.getId(),
                StopObServerRequest.builder().type(StopServerType.STOP_SERVICE).build()));

        // Only id and status are set on the Tenant model, because the analyzer reads the latest
        // transition into that status for that id.
        assertThat(statusAnalyzeService.analyzeStatus(Tenant.builder().id(tenant.getId())
                .status(TenantStatus.UNAVAILABLE).build())).hasValueSatisfying(a -> {
                    assertThat(a.getReason()).startsWith("Login to tenant " + tenant.getName()).contains("was refused");
                    assertThat(a.getAction()).isEqualTo("Check the password stored for the user.");
                });
        // The server's analysis is reached through the cluster summary, which carries a status
        // analysis for each server.
        assertThat(clusterService.getClusterSummary(cluster.getId()).getZones()).flatExtracting(Zone::getServers)
                .filteredOn(s -> s.getId().equals(server.getId())).singleElement()
                .satisfies(s -> assertThat(s.getStatusAnalysis().getReason()).startsWith("The server has been stopped since"));

        String zone = server.getZone().getName();
        // After the stops, each object involved has a transition with its own diagnosis type, and
        // the cluster's latest move into RUNNING comes from OPERATING.
        awaitSuccess(zoneOperationService.stopZone(cluster.getId(), zone, false));
        assertThat(statusTransitionService.findLatestTransition(OpsObjectType.OB_ZONE,
                clusterDaoManager.nullSafeGetZone(cluster.getId(), zone).getId(), "STOPPED"))
                .hasValueSatisfying(t -> assertThat(t.getDiagnosisType()).isEqualTo("ZONE_INACTIVE"));
        assertThat(statusTransitionService.findLatestTransition(OpsObjectType.OB_SERVER, server.getId(), "PROCESS_STOPPED"))
                .hasValueSatisfying(t -> assertThat(t.getDiagnosisType()).isEqualTo("OBSERVER_PROCESS_NOT_EXIST"));
        assertThat(statusTransitionService.findLatestTransition(OpsObjectType.OB_CLUSTER, cluster.getId(), "RUNNING"))
                .hasValueSatisfying(t -> assertThat(t.getFromStatus()).isEqualTo("OPERATING"));

        // the process of a cluster's last observer: the cluster stops, its tenants become unavailable
        ObClusterEntity single = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity stranded = newTenant(single, uniqueName("t"), TenantMode.MYSQL);
        ObServerEntity last = single.getServers().get(0);
        // Stopping the process of the only server leaves the cluster STOPPED and its tenant
        // UNAVAILABLE, and the tenant's transition is recorded from NORMAL.
        awaitSuccess(serverOperationService.stopServer(single.getId(), last.getId(),
                StopObServerRequest.builder().type(StopServerType.STOP_PROCESS).freezeServer(false).build()));
        assertThat(clusterDaoManager.nullSafeGetServer(last.getId()).getStatus()).isEqualTo(ObServerStatus.PROCESS_STOPPED);
        assertThat(clusterDaoManager.nullSafeGetCluster(single.getId()).getStatus()).isEqualTo(ObClusterStatus.STOPPED);
        assertThat(tenantDaoManager.nullSafeGetTenant(stranded.getId()).getStatus()).isEqualTo(TenantStatus.UNAVAILABLE);
        assertThat(statusTransitionService.findLatestTransition(OpsObjectType.OB_TENANT, stranded.getId(), "UNAVAILABLE"))
                .hasValueSatisfying(t -> assertThat(t.getFromStatus()).isEqualTo("NORMAL"));
    }

    /** D4: while a server is being deleted (the stand-in takes a few seconds), its delete task is found. */
    @Test
    void findsTheTaskOperatingOnAServer() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 2);
        ObServerEntity server = cluster.getServers().get(1);

        // deleteServer returns the task without waiting for it, so the DELETING status and the
        // task lookup below are read while the task runs.
        TaskInstance task = serverOperationService.deleteServer(cluster.getId(),
                new DeleteObServerRequest(server.getId(), false));

        ObServerStatus status = clusterDaoManager.nullSafeGetServer(server.getId()).getStatus();
        assertThat(status).isEqualTo(ObServerStatus.DELETING);
        // The Server model carries the status read above, and findOperatingTask returns the id of
        // the task that matches it.
        assertThat(taskFinder.findOperatingTask(server(server, status))).contains(task.getId());
        awaitSuccess(task);
        // The same DELETING status is passed again, so the empty result comes from the task having
        // finished, not from a change of status.
        assertThat(taskFinder.findOperatingTask(server(server, status))).isEmpty();
    }

    /**
     * Expects createObAccessor to fail with the wrong password, and inside the assertion publishes
     * a tenant transition event that wraps that exception. If no exception were thrown, the
     * assertion would fail and nothing would be published.
     */
    private void publishUnavailable(ObTenantEntity tenant) {
        assertThatThrownBy(() -> obAccessorFactory.createObAccessor(tenant.getId(), "root", "wrong"))
                .isInstanceOfSatisfying(ConnectorInitFailedException.class, e -> publisher.publishEvent(
                        TenantStatusTransitionEvent.builder().tenantId(tenant.getId()).fromStatus(TenantStatus.NORMAL)
                                .toStatus(TenantStatus.UNAVAILABLE).exception(new IllegalStateException(e)).build()));
    }

    /**
     * Reloads the row by id and changes only the ip and SQL port, so every other stored field
     * keeps its value in the repository instead of being taken from the entity passed in.
     */
    private void sqlAddress(ObServerEntity server, String ip, int sqlPort) {
        ObServerEntity s = serverRepository.findById(server.getId()).orElseThrow();
        s.setIp(ip);
        s.setSqlPort(sqlPort);
        serverRepository.save(s);
    }

    /**
     * Builds only the Server fields the task finder uses: the id for the server-scoped query, the
     * cluster id and zone name for the wider queries, and the status to choose the task names.
     */
    private static Server server(ObServerEntity entity, ObServerStatus status) {
        Server server = new Server();
        server.setId(entity.getId());
        server.setClusterId(entity.getCluster().getId());
        server.setZoneName(entity.getZone().getName());
        server.setStatus(status);
        return server;
    }
}
