/*
 * Runs SqlAuditManagerServiceImpl against the application context and the database set up by
 * JobTestSupport, and follows each change to the metadb, the search index and the host agents.
 * Create, update, delete and switch calls return work that awaitSuccess waits on; the checks run
 * only after it. Results are read back through configRepository, an HTTP HEAD on the index and
 * each server's agent properties file under the temp directory. Helpers make ES credentials that
 * point at searchService's address, build request params, and save config rows straight to the
 * repository, which skips the service's checks and its pushes to the agents.
 */
package com.veldevel.ocp.obops.internal.sqlaudit;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.compute.agent.HostAgentConfigManager;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.cluster.SqlAuditCollectMode;
import com.veldevel.ocp.core.constant.ob.cluster.SqlAuditStorageType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterSqlAuditConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterSqlAuditConfigRepository;
import com.veldevel.ocp.core.model.credential.EsSecret;
import com.veldevel.ocp.core.model.credential.SlsSecret;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.obops.sqlaudit.model.ExternalStorageConfig;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditClusterInfo;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditConfigInfo;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditManagerParam;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditTenantInfo;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.stub.sink.StubSearchService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The OpenSearch stand-in of this run answers; the log service (SLS) can't be reached from here (see README). */
class SqlAuditJobTest extends JobTestSupport {

    /**
     * The status item every agent config carries; "active" or "inactive" mirrors the enabled flag.
     */
    private static final String STATUS = "monagent.ob.sql.audit.input.audit.status";

    @Autowired
    private SqlAuditManagerServiceImpl sqlAuditService;
    @Autowired
    private ObClusterSqlAuditConfigRepository configRepository;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private StubSearchService searchService;
    @Autowired
    private HostAgentConfigManager hostAgentConfigManager;

    /** Q1: create, update and delete reach the metadb, the index and every agent of the cluster. */
    @Test
    void configuresClusterSqlAudit() throws Exception {
        // Servers 0 and 1 are read below, so this cluster must have at least two.
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 2);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // An ES credential pointing at the search service that this run starts.
        Long es = esCredential(es());
        // A unique index name keeps this test's index apart from those of other tests on the same
        // search service.
        String index = uniqueName("audit");

        awaitSuccess(sqlAuditService.createClusterSqlAuditConfig(cluster.getId(),
                es(SqlAuditCollectMode.SPECIFIED, tenant.getId(), es, index)));
        // 200 on HEAD means the create call made the index on the search service.
        assertThat(head(index)).isEqualTo(200);
        // The index is stored in the row's text column as "index=<name>", the same form that the
        // config items code splits.
        assertThat(configRepository.findByClusterId(cluster.getId())).hasValueSatisfying(c ->
                assertThat(c.getExternalStorageConfig()).isEqualTo("index=" + index));
        // Every server of the cluster must have received the new items, not just one of them.
        for (ObServerEntity server : cluster.getServers()) {
            assertThat(agentConfig(server)).containsEntry(STATUS, "active").containsEntry("monagent.audit.output.type", "es")
                    .containsEntry("monagent.sql.audit.es.index.name", index)
                    .containsEntry("monagent.sql.audit.collect.tenant.id.list", tenant.getObTenantId().toString());
        }

        String other = uniqueName("audit");
        // The same tenant goes in, but in EXCLUSION mode: the collect list must become empty and
        // the exclude list must hold the tenant's cluster-side id.
        awaitSuccess(sqlAuditService.updateClusterSqlAuditConfig(cluster.getId(),
                es(SqlAuditCollectMode.EXCLUSION, tenant.getId(), es, other)));
        assertThat(agentConfig(cluster.getServers().get(0))).containsEntry("monagent.sql.audit.es.index.name", other)
                .containsEntry("monagent.sql.audit.collect.tenant.id.list", "")
                .containsEntry("monagent.sql.audit.exclude.tenant.id.list", tenant.getObTenantId().toString());

        // Delete removes the row and still pushes to the agents. The items come out blank and
        // "inactive" rather than disappearing, so old values are overwritten.
        awaitSuccess(sqlAuditService.deleteClusterSqlAuditConfig(cluster.getId()));
        assertThat(configRepository.findByClusterId(cluster.getId())).isEmpty();
        // Server 1 is checked here and server 0 after the update, so both servers of the cluster
        // are seen to get the pushes.
        assertThat(agentConfig(cluster.getServers().get(1))).containsEntry(STATUS, "inactive")
                .containsEntry("monagent.audit.output.type", "").containsEntry("monagent.sql.audit.es.index.name", "");
    }

    /** Q2: the switch is kept and only the status item goes to the agents. */
    @Test
    void switchesClusterSqlAudit() throws Exception {
        // A single server is enough, since only server 0's file is read.
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        Long es = esCredential(es());
        // A null tenant gives empty collect and exclude lists.
        awaitSuccess(sqlAuditService.createClusterSqlAuditConfig(cluster.getId(),
                es(SqlAuditCollectMode.EXCLUSION, null, es, uniqueName("audit"))));

        // Only the enabled flag changes; the storage settings stay as created.
        awaitSuccess(sqlAuditService.modifyClusterSqlAuditSwitch(false, cluster.getId()));

        // The switch is stored, not just pushed: the row stays and its enabled flag is now false.
        assertThat(configRepository.findByClusterId(cluster.getId()).orElseThrow().getEnabled()).isFalse();
        // The output type is still "es", which shows the other items were left alone while the
        // status turned inactive.
        assertThat(agentConfig(cluster.getServers().get(0))).containsEntry(STATUS, "inactive")
                .containsEntry("monagent.audit.output.type", "es");
    }

    /** Q3: the config as shown, with tenant names, the storage's name and the time of its latest record. */
    @Test
    void showsClusterSqlAuditConfig() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        String name = uniqueName("es");
        // A named credential with empty user and password, so the shown storage name can be
        // checked against it.
        Long es = credentialService.createOrReplaceCredential(CreateCredentialParam.builder().name(name)
                .targetType(AccessTargetType.ES).esSecret(new EsSecret(es(), "", "")).build()).getId();
        String index = uniqueName("audit");
        // Written straight to the repository, so the index is not created through the service. The
        // two documents indexed next supply the timestamps.
        saveConfig(cluster, es, index);
        // Timestamps are indexed in microseconds (seconds × 1,000,000). The second document is 60
        // seconds newer, so getting back exactly latest shows the newest record is the one picked
        // and that it is read back to seconds.
        long latest = OffsetDateTime.now().minusMinutes(5).toEpochSecond();
        searchService.indexDocument(index, null, Map.of("timestamp", (latest - 60) * 1_000_000L));
        searchService.indexDocument(index, null, Map.of("timestamp", latest * 1_000_000L));

        // Builds the shown config from the row, the credential, the tenants and the index.
        SqlAuditConfigInfo info = sqlAuditService.getClusterSqlAuditConfig(cluster.getId());

        assertThat(info.getExternalStorageName()).isEqualTo(name);
        assertThat(info.getExternalStorageConfig().getIndex()).isEqualTo(index);
        assertThat(info.getCollectTenantList()).extracting(SqlAuditTenantInfo::getTenantName)
                .containsExactly(tenant.getName());
        assertThat(info.getLastTimestamp().toEpochSecond()).isEqualTo(latest);
        // The credential used here is referenced by this cluster's row only, so the list of
        // clusters using it holds just this one.
        assertThat(sqlAuditService.getUsingClusterList(es)).extracting(SqlAuditClusterInfo::getClusterName)
                .containsExactly(cluster.getName());
        // An unknown cluster id yields an empty info object with a null id rather than an
        // exception.
        assertThat(sqlAuditService.getClusterSqlAuditConfig(-1L).getId()).isNull();
    }

    /** Q4: a host agent's config carries the SQL audit items of the cluster whose server runs there. */
    @Test
    void addsSqlAuditToTheHostAgentConfig() throws Exception {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObServerEntity server = cluster.getServers().get(0);
        String index = uniqueName("audit");
        // The row is saved without any agent push; the refresh below is what writes the items.
        saveConfig(cluster, esCredential(es()), index);

        // Rebuilds the agent config of the host that runs the server, which includes its cluster's
        // SQL audit items.
        hostAgentConfigManager.refreshHostAgentConfig(server.getHostId());

        assertThat(agentConfig(server)).containsEntry(STATUS, "active")
                .containsEntry("monagent.sql.audit.es.index.name", index);
        // A new host in the same IDC runs no cluster server, so its built config has no SQL audit
        // status item.
        assertThat(hostAgentConfigManager.buildHostConfig(newHost(server.getZone().getIdcId())))
                .extracting(ConfigItem::getKey).doesNotContain(STATUS);
    }

    @Test
    void rejectsBadStoragesAndMissingConfigs() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        Long cid = cluster.getId();
        Long es = esCredential(es());
        // A 251-character index name fails as a bad request before any storage check.
        assertCode(() -> sqlAuditService.createClusterSqlAuditConfig(cid, es(SqlAuditCollectMode.EXCLUSION, null, es,
                "a".repeat(251))), ErrorCodes.COMMON_BAD_REQUEST);
        // "Bad" has upper-case letters, which Elasticsearch-style index names do not allow, so it
        // gets the index-name code.
        assertCode(() -> sqlAuditService.createClusterSqlAuditConfig(cid, es(SqlAuditCollectMode.EXCLUSION, null, es,
                "Bad")), ErrorCodes.ES_INVALID_INDEX_NAME);
        // A credential at port 1 of the loopback address; a valid name there still yields
        // ES_INVALID_INDEX_NAME, so a storage that does not answer is reported with that code.
        Long closed = esCredential("http://127.0.0.1:1");
        assertCode(() -> sqlAuditService.createClusterSqlAuditConfig(cid, es(SqlAuditCollectMode.EXCLUSION, null, closed,
                "audit")), ErrorCodes.ES_INVALID_INDEX_NAME);
        // ".invalid" is a top-level domain reserved so that it never resolves, so this SLS
        // endpoint cannot be reached.
        Long sls = credentialService.createOrReplaceCredential(CreateCredentialParam.builder().name(uniqueName("sls"))
                .targetType(AccessTargetType.SLS).slsSecret(new SlsSecret("sls.invalid", "proj", "ak", "sk")).build())
                .getId();
        // Checking the SLS logstore on that endpoint fails with the logstore code.
        assertCode(() -> sqlAuditService.createClusterSqlAuditConfig(cid, SqlAuditManagerParam.builder()
                .collectMode(SqlAuditCollectMode.EXCLUSION).externalStorageType(SqlAuditStorageType.SLS)
                .externalStorageId(sls).externalStorageConfig(ExternalStorageConfig.builder().logstore("ls").build())
                .build()), ErrorCodes.SLS_LOGSTORE_NOT_EXIST);
        // None of the failed creates left a row behind.
        assertThat(configRepository.findByClusterId(cid)).isEmpty();

        // Update and delete both need an existing row and fail with the same message when it is
        // missing.
        assertThatThrownBy(() -> sqlAuditService.updateClusterSqlAuditConfig(cid, es(SqlAuditCollectMode.EXCLUSION,
                null, es, "audit"))).hasMessage("can not found sql audit config");
        assertThatThrownBy(() -> sqlAuditService.deleteClusterSqlAuditConfig(cid))
                .hasMessage("can not found sql audit config");
    }

    /**
     * Each credential gets a unique name, so repeated calls make separate credentials.
     */
    private Long esCredential(String url) {
        return credentialService.createOrReplaceCredential(CreateCredentialParam.builder().name(uniqueName("es"))
                .targetType(AccessTargetType.ES).esSecret(new EsSecret(url, "elastic", "pw")).build()).getId();
    }

    /**
     * Picks the first tenant of the cluster that is not sys. If there is none, the collect list is
     * stored as an empty string.
     */
    private void saveConfig(ObClusterEntity cluster, Long es, String index) {
        Long tenantId = tenantDaoManager.listTenant(cluster.getId()).stream().filter(t -> !"sys".equals(t.getName()))
                .map(ObTenantEntity::getId).findFirst().orElse(null);
        configRepository.save(ObClusterSqlAuditConfigEntity.builder().clusterId(cluster.getId()).enabled(true)
                .collectMode(SqlAuditCollectMode.SPECIFIED).collectTenantList(tenantId == null ? "" : tenantId.toString())
                .externalStorageType(SqlAuditStorageType.ES).externalStorageId(es).externalStorageConfig("index=" + index)
                .build());
    }

    /**
     * The same list is sent as both the collect and the exclude list; the mode decides which one
     * the agents get, as the update test shows.
     */
    private static SqlAuditManagerParam es(SqlAuditCollectMode mode, Long tenantId, Long es, String index) {
        List<Long> tenants = tenantId == null ? List.of() : List.of(tenantId);
        return SqlAuditManagerParam.builder().collectMode(mode).collectTenantList(tenants).excludeTenantList(tenants)
                .externalStorageType(SqlAuditStorageType.ES).externalStorageId(es).enabled(true)
                .externalStorageConfig(ExternalStorageConfig.builder().index(index).build()).build();
    }

    /**
     * Base URL of the search service, used both in credentials and in the HEAD request.
     */
    private String es() {
        return "http://" + searchService.address();
    }

    /**
     * Only the status code matters, so the response body is discarded.
     */
    private int head(String index) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(es() + "/" + index))
                .method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding())
                .statusCode();
    }

    /** The config the host agent stand-in keeps for the server's host. */
    private static Map<String, String> agentConfig(ObServerEntity server) throws Exception {
        // The file sits under the temp directory, keyed by the server's IP.
        Path file = Paths.get(System.getProperty("java.io.tmpdir"), "ocp-agent-stub", server.getIp(), "state",
                "agent-config.properties");
        Map<String, String> config = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            // Each line is split at its first '=', so values may contain '='. A line with no '='
            // gives -1 here, and substring then throws.
            int i = line.indexOf('=');
            config.put(line.substring(0, i), line.substring(i + 1));
        }
        return config;
    }
}
