/*
 * Runs the tenant services against clusters and tenants that JobTestSupport creates for each test.
 * Covered are listing and summaries, connection templates, topology, whitelist, tags, consistent
 * points, status analysis, SCN conversion, zone deploy mode, TDE with tablespaces, and sessions.
 * Each test makes its own cluster and tenants with uniqueName, so tests share no data. Results are
 * checked through the service's return values and then read back from the tenant itself (variables
 * and parameters through ObAccessorFactory, the keystore through the operator factory) or from the
 * metadb through the DAO managers. The last test walks through the refusals and finally changes
 * cluster state to reach the later checks.
 */
package com.veldevel.ocp.obops.internal.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.ob.tenant.SecretKeyType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ZoneDeployMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.obops.common.model.Charset;
import com.veldevel.ocp.obops.common.model.TenantMinTableScn;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obops.common.param.QueryTenantParam;
import com.veldevel.ocp.obops.tenant.ListTenantSessionService;
import com.veldevel.ocp.obops.tenant.TenantResourceCacheService;
import com.veldevel.ocp.obops.tenant.TenantTdeService;
import com.veldevel.ocp.obops.tenant.model.BasicTenant;
import com.veldevel.ocp.obops.tenant.model.ObproxyAndConnectionString;
import com.veldevel.ocp.obops.tenant.model.Tablespace;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obops.tenant.model.TenantNodesInfo;
import com.veldevel.ocp.obops.tenant.model.TenantSession;
import com.veldevel.ocp.obops.tenant.model.TenantTdeInfo;
import com.veldevel.ocp.obops.tenant.model.TenantZone;
import com.veldevel.ocp.obops.tenant.model.Unit;
import com.veldevel.ocp.obops.tenant.param.BatchEnableTdeParam;
import com.veldevel.ocp.obops.tenant.param.CreateTablespaceParam;
import com.veldevel.ocp.obops.tenant.param.EnableTdeParam;
import com.veldevel.ocp.obops.tenant.param.ObTenantStatusAnalyzeParam;
import com.veldevel.ocp.obops.tenant.param.QueryTenantSessionParam;
import com.veldevel.ocp.obsdk.accessor.variable.model.SetVariableInput;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import com.veldevel.ocp.obsdk.operator.tenant.model.RestoreDataMode;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.codec.ServerSentEvent;

class TenantJobTest extends JobTestSupport {

    @Autowired
    private TenantServiceImpl tenantService;
    @Autowired
    private TenantTdeService tenantTdeService;
    @Autowired
    private TenantResourceCacheService resourceCache;
    @Autowired
    private ListTenantSessionService sessionService;
    @Autowired
    private ObWhitelistGroupManager whitelistGroupManager;
    @Autowired
    private ObAccessorFactory obAccessorFactory;
    @Autowired
    private TagService tagService;

    /** tenant1 J1: the readable tenants of the cluster with their primary/standby links and restore data mode. */
    @Test
    void listsTenants() {
        // A 4.x cluster version, which listTenantView is expected to read with its standby links
        // and restore data mode.
        ObClusterEntity cluster = newCluster("4.3.5.0", 1, 1);
        ObTenantEntity primary = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // The standby is created linked to the primary, which gives the list its primary/standby
        // relation.
        ObTenantEntity standby = newStandbyTenant(cluster, uniqueName("s"), primary);

        Page<Tenant> page = tenantService.listTenantView(QueryTenantParam.builder().clusterId(cluster.getId()).build(),
                PageRequest.of(0, 10));

        // Three tenants: the sys tenant is counted along with the primary and the standby.
        assertThat(page.getTotalElements()).isEqualTo(3);
        assertThat(page.getContent()).extracting(Tenant::getName)
                .containsExactlyInAnyOrder("sys", primary.getName(), standby.getName());
        // Every listed tenant, sys and standby included, reports the NORMAL restore data mode.
        assertThat(page.getContent()).extracting(Tenant::getRestoreDataMode).containsOnly(RestoreDataMode.NORMAL);
        // Finds the primary by id, since the page order is not asserted.
        Tenant p = page.getContent().stream().filter(t -> t.getId().equals(primary.getId())).findFirst().orElseThrow();
        assertThat(p.getBasicStandbyTenantList()).extracting(BasicTenant::getTenantName)
                .containsExactly(standby.getName());
        // The link is read from the primary's side, which gives back exactly the standby.
        assertThat(tenantService.listStandbyTenant(primary.getId())).extracting(Tenant::getId)
                .containsExactly(standby.getId());
    }

    /**
     * tenant1 J2 and J5 (description): zones with pools and units (kept in the resource cache), charset and the
     * summary's deploy mode.
     */
    @Test
    void readsTenantInfoAndSummary() {
        // The summary below lists zone1 and zone2, so this cluster has two zones.
        ObClusterEntity cluster = newCluster(OB_VERSION, 2, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // Set before the summary read, so the summary must show the stored description.
        tenantService.modifyDescription(tenant.getId(), "orders");

        TenantInfo info = tenantService.getTenantSummary(tenant.getId());

        assertThat(info.getDescription()).isEqualTo("orders");
        assertThat(info.getZones()).extracting(TenantZone::getName).containsExactlyInAnyOrder("zone1", "zone2");
        List<String> ips = cluster.getServers().stream().map(ObServerEntity::getIp).collect(Collectors.toList());
        // Each zone has a pool named "pool_" plus the tenant name and exactly one unit, on one of
        // the cluster's servers.
        assertThat(info.getZones()).allSatisfy(z -> {
            assertThat(z.getResourcePool().getName()).isEqualTo("pool_" + tenant.getName());
            assertThat(z.getUnits()).extracting(Unit::getServerIp).singleElement().isIn(ips);
        });
        assertThat(info.getCharset()).isEqualTo("utf8mb4");
        assertThat(info.getZoneDeployMode()).isEqualTo(ZoneDeployMode.HOMO);
        // After the summary read, the resource cache holds the tenant's cluster-side id and its
        // name.
        assertThat(resourceCache.get(tenant.getId())).satisfies(r -> {
            assertThat(r.getObTenantId()).isEqualTo(tenant.getObTenantId());
            assertThat(r.getTenantName()).isEqualTo(tenant.getName());
        });
        // Looking up by cluster and tenant name finds the same tenant as looking up by id.
        assertThat(tenantService.getTenantInfo(cluster.getId(), tenant.getName()).getId()).isEqualTo(tenant.getId());
    }

    /** tenant1 J3: without a proxy the templates name the first server that hosts a unit. */
    @Test
    void buildsDirectConnectionTemplates() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // With one server, the first server that hosts a unit is this one.
        String ip = cluster.getServers().get(0).getIp();

        // "%s" is left in the command for the user name; the tenant name follows '@' as the login
        // suffix.
        assertThat(tenantService.getConnectionStringTemplates(tenant.getId()))
                .extracting(ObproxyAndConnectionString::getConnectionString)
                .containsExactly("mysql -h" + ip + " -P" + SQL_PORT + " -u%s@" + tenant.getName() + " -p");
        // The JDBC URL also keeps "%s", here for the database name.
        assertThat(tenantService.getConnectionUrlTemplates(tenant.getId()))
                .extracting(ObproxyAndConnectionString::getConnectionString)
                .containsExactly("jdbc:mysql://" + ip + ":" + SQL_PORT + "/%s");
    }

    /** tenant1 J4: charsets, the tenant's zones and their zone/IDC/region nodes. */
    @Test
    void looksUpTopology() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 2, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // Sets the primary zone with zone1 first; below, only zone1 is marked primary.
        tenantDaoManager.updatePrimaryZone(tenant.getId(), "zone1;zone2");

        assertThat(tenantService.listCharsets(tenant.getId())).extracting(Charset::getName).contains("utf8mb4");
        List<Zone> zones = tenantService.listZoneByTenantId(tenant.getId());
        // Zones come back in name order.
        assertThat(zones).extracting(Zone::getName).containsExactly("zone1", "zone2");
        TenantNodesInfo nodes = tenantService.getTenantNodes(tenant.getId());
        assertThat(nodes.getZoneList()).extracting(TenantNodesInfo.Node::getName, TenantNodesInfo.Node::getPrimary)
                .containsExactly(tuple("zone1", true),
                        tuple("zone2", false));
        // One IDC node per zone, in zone order, with repeats kept.
        assertThat(nodes.getIdcList()).extracting(TenantNodesInfo.Node::getName)
                .containsExactlyElementsOf(zones.stream().map(Zone::getIdcName).collect(Collectors.toList()));
        // Regions are de-duplicated and their order is not checked.
        assertThat(nodes.getRegionList()).extracting(TenantNodesInfo.Node::getName)
                .containsExactlyInAnyOrderElementsOf(zones.stream().map(Zone::getRegionName).distinct()
                        .collect(Collectors.toList()));
        // Only checks that some performance config is returned for the tenant's cluster.
        assertThat(tenantService.getClusterPerfConfig(tenant.getId())).isNotNull();
    }

    /** tenant1 J5: the whitelist goes to the tenant's ob_tcp_invited_nodes and is kept in the metadb. */
    @Test
    void modifiesWhitelist() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);

        // A plain IP and a '%' wildcard pattern, separated by a comma.
        tenantService.modifyWhitelist(tenant.getId(), "10.0.0.1,192.168.1.%");

        // The metadb keeps the whitelist string as given.
        assertThat(whitelistGroupManager.getTenantWhitelist(tenant.getId())).contains("10.0.0.1,192.168.1.%");
        // Read back from the tenant's ob_tcp_invited_nodes variable, which must hold both entries.
        assertThat(obAccessorFactory.createObAccessor(tenant.getId()).variable()
                .showVariables(List.of("ob_tcp_invited_nodes")).get(0).getValue())
                .contains("10.0.0.1").contains("192.168.1.%");
    }

    /** tenant1 J6: tags are bound and unbound; an unknown tenant fails and keeps no binding. */
    @Test
    void tagsTenant() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // Two tags with unique values, so other tests' tags cannot match.
        Long keep = newTag("env", uniqueName("prod")).getId();
        Long drop = newTag("team", uniqueName("ops")).getId();
        // The tag to drop is bound up front, so the UNTAG request below has a binding to remove.
        tagService.doTag(List.of(drop), tenant.getId(), TagResourceType.OB_TENANT);

        // One call binds one tag and unbinds another, and returns the refreshed tenant info.
        TenantInfo info = tenantService.tagResource(tenant.getId(), List.of(request(keep, TagResourceAction.TAG),
                request(drop, TagResourceAction.UNTAG)));

        // Only the newly bound tag is left.
        assertThat(info.getTags()).extracting(Tag::getId).containsExactly(keep);
        // Long.MAX_VALUE is used as a tenant id that does not exist; the exception's errorCode
        // property is checked.
        assertThatThrownBy(() -> tenantService.tagResource(Long.MAX_VALUE,
                List.of(request(keep, TagResourceAction.TAG))))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_TENANT_ID_NOT_FOUND);
        // The failed call left no binding behind for the unknown id.
        assertThat(tagService.findTagMappingByResourceIdAndType(List.of(Long.MAX_VALUE), TagResourceType.OB_TENANT))
                .isEmpty();
    }

    /** tenant1 J7: a 3.x cluster's consistent points, read as epoch microseconds. */
    @Test
    void listsMinTableScnBefore4() {
        // A 3.x cluster, since listTenantMinTableScnTimes is refused on 4.x, as rejectsBadInput
        // shows.
        ObClusterEntity cluster = newCluster("3.2.4.0", 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);

        List<TenantMinTableScn> scns = tenantService.listTenantMinTableScnTimes(cluster.getId());

        // The sys tenant is listed too.
        assertThat(scns).extracting(TenantMinTableScn::getTenantName)
                .containsExactlyInAnyOrder("sys", tenant.getName());
        // Each consistent point, read as epoch microseconds, must fall between five minutes ago
        // and one second from now.
        assertThat(scns).allSatisfy(s -> assertThat(s.getMinUserTableScn())
                .isBetween(OffsetDateTime.now().minusMinutes(5), OffsetDateTime.now().plusSeconds(1)));
    }

    /** tenant1 J8: the status analysis is streamed for the tenant and the question. */
    @Test
    void analyzesTenantStatus() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);

        // Maps each server-sent event to its data and blocks until the stream completes,
        // collecting all lines.
        List<String> lines = tenantService.analyzeTenantStatus(tenant.getId(), new ObTenantStatusAnalyzeParam("slow?"))
                .map(ServerSentEvent::data).collectList().block();

        // The first line names the tenant and its NORMAL status.
        assertThat(lines.get(0)).contains(tenant.getName()).contains("NORMAL");
        // The question text appears somewhere in the stream.
        assertThat(lines).anyMatch(l -> l.contains("slow?"));
    }

    /** tenant1 J9: the instant is rendered in the tenant's system_time_zone ("+8:00") before it becomes an SCN. */
    @Test
    void convertsDateTimeToScn() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // Both time zone variables are set to "+8:00", the offset the conversion must render the
        // instant in.
        obAccessorFactory.createObAccessor(tenant.getId()).variable().setVariables(List.of(
                variable("system_time_zone", "+8:00"), variable("time_zone", "+8:00")));
        // The fraction .123456 seconds is 123,456,000 nanoseconds.
        OffsetDateTime at = OffsetDateTime.parse("2024-05-01T02:00:00.123456Z");

        // The expected SCN is the instant's epoch nanoseconds: epoch seconds × 1,000,000,000 plus
        // 123,456,000. Rendering in +8:00 must therefore not shift the result.
        assertThat(tenantService.dateTimeToScn(tenant.getId(), at))
                .isEqualTo(at.toEpochSecond() * 1_000_000_000L + 123_456_000L);
    }

    /** tenant1 J10: HOMO to HETERO on 4.2.5.5, in the tenant parameter and the metadb; every refusal. */
    @Test
    void switchesZoneDeployMode() {
        ObClusterEntity cluster = newCluster("4.2.5.5", 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        assertThat(tenantService.getTenantZoneDeployMode(tenant.getId(), "4.2.5.5")).isEqualTo(ZoneDeployMode.HOMO);

        tenantService.switchZoneDeployMode(tenant.getId(), ZoneDeployMode.HETERO);

        // The metadb row records the new mode.
        assertThat(tenantDaoManager.nullSafeGetTenant(tenant.getId()).getZoneDeployMode())
                .isEqualTo(ZoneDeployMode.HETERO);
        // The mode read back from the tenant parameter agrees with the metadb.
        assertThat(tenantService.fetchLatestZoneDeployMode(tenant.getId(), "4.2.5.5")).isEqualTo(ZoneDeployMode.HETERO);
        // Asking for the mode the tenant already has is refused.
        assertThatThrownBy(() -> tenantService.switchZoneDeployMode(tenant.getId(), ZoneDeployMode.HETERO))
                .hasFieldOrPropertyWithValue("errorCode",
                        ErrorCodes.OB_TENANT_ZONE_DEPLOY_MODE_ALREADY_IN_TARGET_STATE);
        // Going from HETERO back to HOMO is refused.
        assertThatThrownBy(() -> tenantService.switchZoneDeployMode(tenant.getId(), ZoneDeployMode.HOMO))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_TENANT_ZONE_DEPLOY_MODE_CHANGE_NOT_SUPPORTED);
        // The sys tenant is refused whatever mode is asked for.
        Long sysId = tenantDaoManager.getSysTenant(cluster.getId()).getId();
        assertThatThrownBy(() -> tenantService.switchZoneDeployMode(sysId, ZoneDeployMode.HETERO))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_TENANT_SYS_SWITCH_ZONE_DEPLOY_MODE_NOT_ALLOWED);
        // The version check can only be reached by changing the cluster version after the earlier
        // cases have passed on 4.2.5.5. On OB_VERSION the switch is then refused.
        clusterDaoManager.updateClusterVersion(cluster.getId(), OB_VERSION);
        assertThatThrownBy(() -> tenantService.switchZoneDeployMode(tenant.getId(), ZoneDeployMode.HETERO))
                .hasFieldOrPropertyWithValue("errorCode",
                        ErrorCodes.OB_TENANT_OB_VERSION_SWITCH_ZONE_DEPLOY_MODE_NOT_SUPPORED);
    }

    /** tenant1 J14: tde_method of each non-sys tenant, filtered by name. */
    @Test
    void listsTdeState() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        String prefix = uniqueName("t");
        // The suffixes "_on" and "_off" share the unique prefix. The "_on" filter below matches
        // only the first, since "_off" does not contain "_on".
        ObTenantEntity on = newTenant(cluster, prefix + "_on", TenantMode.MYSQL);
        ObTenantEntity off = newTenant(cluster, prefix + "_off", TenantMode.MYSQL);
        // Turns on internal TDE for one tenant by setting its tde_method tenant parameter through
        // the cluster's parameter operator.
        obOperatorFactory.createParameterOperator(cluster.getId()).setTenantParameter(SetObParameter.builder()
                .name("tde_method").value("internal").tenant(on.getName()).build());

        // With a null name filter, every non-sys tenant is listed; sys is not among the two
        // results.
        List<TenantTdeInfo> all = tenantTdeService.listTenantTdeInfos(cluster.getId(), null, PageRequest.of(0, 10))
                .getContent();

        // tde_method "internal" maps to INTERNAL and enabled; the untouched tenant shows NONE and
        // disabled.
        assertThat(all)
                .extracting(TenantTdeInfo::getTenantName, TenantTdeInfo::getSecretKeyType, TenantTdeInfo::getTdeEnabled)
                .containsExactlyInAnyOrder(tuple(on.getName(), SecretKeyType.INTERNAL, true),
                        tuple(off.getName(), SecretKeyType.NONE, false));
        assertThat(tenantTdeService.listTenantTdeInfos(cluster.getId(), "_on", PageRequest.of(0, 10)).getContent())
                .extracting(TenantTdeInfo::getTenantId).containsExactly(on.getId());
    }

    /** tenant1 J15: enabling TDE (internal keys) sets the tenant's tde_method and a master key. */
    @Test
    void enablesTde() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);

        // The enable call's result is waited on before the checks run.
        awaitSuccess(tenantTdeService.enableTde(tenant.getId(),
                EnableTdeParam.builder().tdeSecretType(SecretKeyType.INTERNAL.getValue()).build()));

        // The tenant is back in NORMAL status once enabling has finished.
        assertThat(tenantDaoManager.nullSafeGetTenant(tenant.getId()).getStatus()).isEqualTo(TenantStatus.NORMAL);
        // Every tde_method entry returned for the tenant must read "internal".
        assertThat(obAccessorFactory.createObAccessor(tenant.getId()).parameter().getParameter("tde_method"))
                .extracting(p -> p.getValue()).containsOnly(SecretKeyType.INTERNAL.getValue());
        // The keystore is looked up by the tenant's cluster-side id and must have a master key.
        assertThat(obOperatorFactory.createTenantOperator(cluster.getId()).getKeystore(tenant.getObTenantId())
                .getMasterKeyId()).isNotNull();
    }

    /**
     * tenant1 J15 (batch of two) and J16: an encrypted tablespace once TDE is on; a second of the name is refused.
     */
    @Test
    void createsEncryptedTablespace() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        ObTenantEntity other = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // One batch enables TDE for both tenants; the loop checks each of them.
        awaitSuccess(tenantTdeService.batchEnableTde(BatchEnableTdeParam.builder()
                .tenantIdList(List.of(tenant.getId(), other.getId())).tdeSecretType(SecretKeyType.INTERNAL.getValue())
                .build()));
        for (ObTenantEntity t : List.of(tenant, other)) {
            assertThat(tenantDaoManager.nullSafeGetTenant(t.getId()).getStatus()).isEqualTo(TenantStatus.NORMAL);
            assertThat(obAccessorFactory.createObAccessor(t.getId()).parameter().getParameter("tde_method"))
                    .extracting(p -> p.getValue()).containsOnly(SecretKeyType.INTERNAL.getValue());
        }
        // A tablespace name and an encryption method for creating an encrypted tablespace.
        CreateTablespaceParam param = new CreateTablespaceParam("ts_orders", "aes-256");

        // Creation goes through after TDE was enabled by the batch above.
        Tablespace created = tenantTdeService.createTablespace(tenant.getId(), param);

        assertThat(created.getEncryptionName()).isEqualTo("aes-256");
        assertThat(tenantTdeService.listEncryptedTablespace(tenant.getId(), PageRequest.of(0, 10)).getContent())
                .extracting(Tablespace::getTablespaceId).containsExactly(created.getTablespaceId());
        // A new tablespace has no encrypted tables.
        assertThat(tenantTdeService.listEncryptedTables(tenant.getId(), "ts_orders", PageRequest.of(0, 10))
                .getContent()).isEmpty();
        // The same parameters a second time hit the existing name.
        assertThatThrownBy(() -> tenantTdeService.createTablespace(tenant.getId(), param))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_TENANT_TABLESPACE_ALREADY_EXISTS);
    }

    /** tenant1 J17: the tenant's sessions (the platform's own login among them), filtered by user. */
    @Test
    void listsTenantSessions() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);

        // Filters the tenant's sessions by the root user; the platform's own login makes exactly
        // one.
        Page<TenantSession> sessions = sessionService.listTenantSession(
                QueryTenantSessionParam.builder().tenantId(tenant.getId()).dbUser("root").build(),
                PageRequest.of(0, 10));

        assertThat(sessions.getTotalElements()).isEqualTo(1);
        assertThat(sessions.getContent()).extracting(TenantSession::getDbUser).containsExactly("root");
        // A user with no sessions gives a total of zero rather than an error.
        assertThat(sessionService.listTenantSession(QueryTenantSessionParam.builder().tenantId(tenant.getId())
                .dbUser("nobody").build(), PageRequest.of(0, 10)).getTotalElements()).isZero();
        // Once the cluster is marked STOPPED, listing sessions is refused.
        clusterDaoManager.updateCluster(cluster.getId(), ObClusterStatus.STOPPED);
        assertThatThrownBy(() -> sessionService.listTenantSession(QueryTenantSessionParam.builder()
                .tenantId(tenant.getId()).build(), PageRequest.of(0, 10)))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_CLUSTER_CAN_NOT_ACCESS);
    }

    /** The checks of J2/J3 (unknown tenant), J5 (read-only cluster), J7 (4.x), J9 (no time) and J15. */
    @Test
    void rejectsBadInput() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity primary = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        ObTenantEntity standby = newStandbyTenant(cluster, uniqueName("s"), primary);

        // A name that no tenant has gets the common not-found code, while an unknown id gets the
        // tenant code.
        assertThatThrownBy(() -> tenantService.getTenantInfo(cluster.getId(), "nosuch"))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.COMMON_NOT_FOUND);
        assertThatThrownBy(() -> tenantService.getConnectionStringTemplates(Long.MAX_VALUE))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_TENANT_ID_NOT_FOUND);
        // On OB_VERSION the consistent-point listing is refused by version.
        assertThatThrownBy(() -> tenantService.listTenantMinTableScnTimes(cluster.getId()))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID);
        // A null time is refused as an illegal argument.
        assertThatThrownBy(() -> tenantService.dateTimeToScn(primary.getId(), null))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.COMMON_ILLEGAL_ARGUMENT);
        // NONE is not a type TDE can be enabled with.
        assertThatThrownBy(() -> tenantTdeService.enableTde(primary.getId(), tde(SecretKeyType.NONE)))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_TDE_SECRET_TYPE_NOT_SUPPORTED);
        // Enabling TDE on the standby is refused by its role.
        assertThatThrownBy(() -> tenantTdeService.enableTde(standby.getId(), tde(SecretKeyType.INTERNAL)))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID);
        // OBCLOUD needs KMS settings that this parameter does not carry.
        assertThatThrownBy(() -> tenantTdeService.enableTde(primary.getId(), tde(SecretKeyType.OBCLOUD)))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_TENANT_ENABLE_KMS_TDE_PARAM_INVALID);
        // The batch call on the standby gets the KMS parameter code, not the role code that the
        // single call gets.
        assertThatThrownBy(() -> tenantTdeService.batchEnableTde(BatchEnableTdeParam.builder()
                .tenantIdList(List.of(standby.getId())).tdeSecretType(SecretKeyType.INTERNAL.getValue()).build()))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_TENANT_ENABLE_KMS_TDE_PARAM_INVALID);
        // None of the refusals above left the primary in a status other than NORMAL.
        assertThat(tenantDaoManager.nullSafeGetTenant(primary.getId()).getStatus()).isEqualTo(TenantStatus.NORMAL);

        // With the cluster read-only for sync, changing the whitelist is refused.
        clusterDaoManager.updateClusterSyncStatus(cluster.getId(), ObSyncStatus.DISABLED_WITH_READ_ONLY);
        assertThatThrownBy(() -> tenantService.modifyWhitelist(primary.getId(), "10.0.0.1"))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_CLUSTER_SYNC_STATUS_INVALID);
        clusterDaoManager.updateClusterVersion(cluster.getId(), "3.2.4.0");
        assertThatThrownBy(() -> tenantTdeService.enableTde(primary.getId(), tde(SecretKeyType.INTERNAL)))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID);
    }

    /**
     * Builds an enable request that carries only the secret type's value.
     */
    private static EnableTdeParam tde(SecretKeyType type) {
        return EnableTdeParam.builder().tdeSecretType(type.getValue()).build();
    }

    private static SetVariableInput variable(String name, String value) {
        // A variable set as a STRING-typed value.
        return SetVariableInput.builder().name(name).value(value).type(SetVariableInput.ValueType.STRING).build();
    }

    private static ResourceTagRequest request(Long tagId, TagResourceAction action) {
        // Binds or unbinds one tag, as the action says.
        return ResourceTagRequest.builder().tagId(tagId).action(action).build();
    }
}
