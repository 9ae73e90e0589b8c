/*
 * Integration tests for ClusterServiceImpl run in the Spring context of the inherited job test
 * support, which supplies the cluster, tenant and tag builders, unique names and the constants
 * used here. Each test creates its own clusters under unique names and calls the service. It then
 * checks the returned models and, where needed, the stored rows through the DAO managers and the
 * tag, property and alarm services. Some tests also drive work on the cluster: parameter changes,
 * a server stop task awaited to completion, and log and data backups started through a backup
 * accessor.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.backup.BackupAccessorFactory;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.model.alarm.AlarmSummary;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.ClusterGroupService;
import com.veldevel.ocp.obops.cluster.ServerOperationService;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.param.ListClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObClusterStatusAnalyzeParam;
import com.veldevel.ocp.obops.cluster.param.QueryServerParam;
import com.veldevel.ocp.obops.cluster.param.StopObServerRequest;
import com.veldevel.ocp.obops.cluster.param.StopServerType;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.enums.SwitchOverStatus;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;

class ClusterServiceJobTest extends JobTestSupport {

    @Autowired
    private ClusterServiceImpl clusterService;
    /**
     * Used for the two DAO calls made here: writing the root server JSON and the optional lookup
     * by id after deletion.
     */
    @Autowired
    private ClusterDaoManagerImpl clusterDao;
    @Autowired
    private ServerOperationService serverOperationService;
    @Autowired
    private OcpAlarmService alarmService;
    @Autowired
    private TagService tagService;
    @Autowired
    private PropertyService propertyService;
    @Autowired
    private ClusterGroupService clusterGroupService;
    /**
     * Gives the tenant-level backup handle that J11 uses to start log archiving and data backup.
     */
    @Autowired
    private BackupAccessorFactory backupAccessorFactory;

    /**
     * Filters by name pattern only; every other list filter keeps the builder's default.
     */
    private static ListClusterParam named(String name) {
        return ListClusterParam.builder().nameLike(name).build();
    }

    /** J1: clusters of one name list as the primary with its standbys, then each standby; filters and paging. */
    @Test
    void listsClustersGroupedByName() {
        // The assertions below expect two zones, zone1 and zone2, with one server each.
        ObClusterEntity primary = newCluster(OB_VERSION, 2, 1);
        ObClusterEntity standby = newStandbyCluster(primary, ObSyncStatus.VALID);

        // Pageable.unpaged returns every match in one page, so the order primary then standby
        // comes from the service itself.
        List<ClusterInfo> listed = clusterService.listClusters(named(primary.getName()), Pageable.unpaged()).getContent();

        assertThat(listed).extracting(Cluster::getId).containsExactly(primary.getId(), standby.getId());
        ClusterInfo first = listed.get(0);
        // Besides having its own entry, the standby also appears nested in the primary's standby
        // list.
        assertThat(first.getStandbyClusters()).extracting(Cluster::getId).containsExactly(standby.getId());
        assertThat(first.getZones()).extracting(Zone::getName).containsExactly("zone1", "zone2");
        assertThat(first.getServerCount()).isEqualTo(2);
        // A fresh cluster holds only the sys tenant.
        assertThat(first.getTenants()).extracting(Tenant::getName).containsExactly("sys");
        // Neither cluster is stopped, so a STOPPED status filter removes both of them.
        assertThat(clusterService.listClusters(ListClusterParam.builder().nameLike(primary.getName())
                .statuses(List.of(ObClusterStatus.STOPPED)).build(), Pageable.unpaged())).isEmpty();
        // PageRequest.of(1, 1) is the second page of size one. The total still counts both
        // clusters, but the page holds only the second one, the standby.
        Page<ClusterInfo> page = clusterService.listClustersView(named(primary.getName()), PageRequest.of(1, 1));
        assertThat(page.getTotalElements()).isEqualTo(2);
        assertThat(page.getContent()).extracting(Cluster::getId).containsExactly(standby.getId());
        // These two listings take no name filter, so other clusters may appear and contains is
        // used instead of containsExactly.
        assertThat(clusterService.listOverviewClusters()).extracting(Cluster::getId)
                .contains(primary.getId(), standby.getId());
        assertThat(clusterService.listAllClustersWithoutAuthorization()).extracting(Cluster::getId)
                .contains(primary.getId(), standby.getId());
    }

    /**
     * The labels carry the cluster name and its obClusterId, which differs from the metadb row id.
     * The summaries below expect app OCEANBASE to fall in the OCEANBASE scope and app LOG in
     * OCEANBASELOG.
     */
    private void alarm(ObClusterEntity cluster, String type, String app) {
        OcpLabels labels = new OcpLabels();
        labels.put("ob_cluster_name", cluster.getName());
        labels.put("ob_cluster_id", cluster.getObClusterId().toString());
        labels.put("app", app);
        alarmService.create(OcpAlarm.builder().alarmType(type).labels(labels).build());
    }

    /** J2: alarm counts of a cluster, the log alarms folded in by scope or by level. */
    @Test
    void summarizesClusterAlarms() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        alarm(cluster, "ob_tenant_info_sync_failed", "OCEANBASE");
        alarm(cluster, "ob_server_down", "OCEANBASE");
        alarm(cluster, "ob_log_error", "LOG");

        // By scope, the two OCEANBASE alarms count 2 and the single LOG alarm counts 1, in that
        // order.
        assertThat(clusterService.getClusterAlarmSummaries(cluster.getId()).getAlarmSummaries())
                .extracting(AlarmSummary::getScope, AlarmSummary::getCount)
                .containsExactly(tuple(OcpAlarmScope.OCEANBASE, 2L), tuple(OcpAlarmScope.OCEANBASELOG, 1L));
        // The list view groups the same three alarms by level instead (1 + 2 = 3), in no fixed
        // order.
        assertThat(clusterService.listClusterAlarmSummaries(named(cluster.getName())).get(0).getAlarmSummaries())
                .extracting(AlarmSummary::getLevel, AlarmSummary::getCount)
                .containsExactlyInAnyOrder(tuple("CRITICAL", 1L), tuple("WARNING", 2L));
    }

    /** J3: detail, summary and topology views of a running cluster with a user tenant. */
    @Test
    void showsClusterDetails() {
        // Three zones of one server each; the zone topology reports this as 1-1-1, one figure per
        // zone.
        ObClusterEntity cluster = newCluster(OB_VERSION, 3, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);

        ClusterInfo info = clusterService.getClusterInfo(cluster.getId());
        assertThat(info.getZoneTopo()).isEqualTo("1-1-1");
        assertThat(info.getConfigUrl()).isEmpty();
        assertThat(info.getCgroupEnabled()).isNotNull();
        assertThat(info.getTenants()).extracting(Tenant::getName).containsExactlyInAnyOrder("sys", tenant.getName());
        // The user tenant is expected to span all three zones.
        assertThat(info.getTenants()).filteredOn(t -> t.getName().equals(tenant.getName()))
                .flatExtracting(TenantInfo::getZones).hasSize(3);

        ClusterInfo summary = clusterService.getClusterSummary(cluster.getId());
        // A null failure reason means reading from the cluster did not fail, so every server is
        // expected to carry stats and the partition count to be set.
        assertThat(summary.getFailToQueryFromObReason()).isNull();
        assertThat(summary.getZones()).flatExtracting(Zone::getServers).extracting(Server::getStats).doesNotContainNull();
        assertThat(summary.getPartitionCount()).isNotNull();

        // The topology view adds performance stats both at cluster level and for each zone.
        ClusterInfo topo = clusterService.getClusterTopo(cluster.getId());
        assertThat(topo.getPerformanceStats()).isNotNull();
        assertThat(topo.getZones()).extracting(Zone::getPerformanceStats).doesNotContainNull();
    }

    /** J4: zones, servers, root servers, primary and standbys, and the cluster behind a host service name. */
    @Test
    void looksUpClusterParts() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 3, 1);
        ObClusterEntity standby = newStandbyCluster(cluster, ObSyncStatus.VALID);
        // The first server is written as the only LEADER in the root server JSON, so
        // getRootServerIpList must return exactly its IP.
        ObServerEntity rs = cluster.getServers().get(0);
        // In each entry, address joins the server IP and port with a colon, while sql_port is a
        // separate number.
        clusterDao.updateRootServerJson(cluster.getId(), String.format(
                "[{\"address\":\"%s:%d\",\"sql_port\":%d,\"role\":\"LEADER\"}]", rs.getIp(), rs.getPort(), rs.getSqlPort()));

        // The lookup uses the name together with obClusterId, not the row id.
        assertThat(clusterService.nullSafeGetClusterByNameAndObClusterId(cluster.getName(), cluster.getObClusterId())
                .getId()).isEqualTo(cluster.getId());
        assertThat(clusterService.listZone(cluster.getId())).extracting(Zone::getName, Zone::getServerCount)
                .containsExactlyInAnyOrder(tuple("zone1", 1), tuple("zone2", 1), tuple("zone3", 1));
        // The zone filter keeps only the single server of zone2.
        assertThat(clusterService.listServer(cluster.getId(), QueryServerParam.builder().zoneName("zone2").build()))
                .extracting(Server::getZoneName).containsExactly("zone2");
        assertThat(clusterService.getServerList(cluster.getId())).hasSize(3);
        assertThat(clusterService.getRootServerIpList(cluster.getId())).containsExactly(rs.getIp());
        assertThat(clusterService.getPrimaryCluster(cluster.getName()).getId()).isEqualTo(cluster.getId());
        // For an unknown name getPrimaryCluster returns null, whereas the nullSafe lookups throw
        // (see the last test).
        assertThat(clusterService.getPrimaryCluster(uniqueName("none"))).isNull();
        assertThat(clusterService.getStandbyClusters(cluster.getName())).extracting(Cluster::getId)
                .containsExactly(standby.getId());
        // Builds the service name from the cluster, then resolves that name back to the cluster's
        // attributes and to its version.
        String serviceName = ClusterOperationUtils.buildHostServiceName(cluster);
        assertThat(clusterService.getClusterAttributesFromHostServiceName(serviceName))
                .hasValueSatisfying(a -> assertThat(a.getInstallPath()).isEqualTo(OB_HOME));
        assertThat(clusterService.getClusterVersionFromHostServiceName(serviceName)).contains(OB_VERSION);
    }

    /** J5: a feature counts as enabled when any server has it on. */
    @Test
    void readsPerformanceConfig() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 2, 1);
        ParameterOperator parameters = obOperatorFactory.createParameterOperator(cluster.getId());
        // Both features are first turned off for the whole cluster; then perf events are turned on
        // for the second server only.
        parameters.setClusterParameter("enable_perf_event", "False");
        parameters.setClusterParameter("enable_sql_audit", "False");
        ObServerEntity server = cluster.getServers().get(1);
        parameters.setServerParameter("enable_perf_event", "True", server.getIp(), server.getPort());

        // Perf events read true because one of the two servers has them on; SQL audit reads false
        // because no server does.
        assertThat(clusterService.getPerfConfig(cluster.getId()))
                .extracting(c -> c.getPerfEventEnabled(), c -> c.getSqlAuditEnabled()).containsExactly(true, false);
    }

    /** J6: a primary with a standby may switch over; an unreachable cluster reads UNKNOWN, id 0 is refused. */
    @Test
    void readsSwitchoverInfo() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        // Without a standby, the primary's status is not TO_STANDBY.
        assertThat(clusterService.getSwitchOverInfo(cluster.getId()).getStatus()).isNotEqualTo(SwitchOverStatus.TO_STANDBY);
        newStandbyCluster(cluster, ObSyncStatus.VALID);

        assertThat(clusterService.getSwitchOverInfo(cluster.getId()).getStatus()).isEqualTo(SwitchOverStatus.TO_STANDBY);
        // An id with no cluster yields UNKNOWN instead of an exception. Id 0, below, fails the
        // argument check with the project's exception and COMMON_ILLEGAL_ARGUMENT.
        assertThat(clusterService.getSwitchOverInfo(Long.MAX_VALUE).getStatus()).isEqualTo(SwitchOverStatus.UNKNOWN);
        assertThatThrownBy(() -> clusterService.getSwitchOverInfo(0L)).isInstanceOf(IllegalArgumentException.class)
                .extracting(e -> ((OcpException) e).getErrorCode()).isEqualTo(ErrorCodes.COMMON_ILLEGAL_ARGUMENT);
    }

    /** J7: a running server operation puts the cluster in operation until the task ends. */
    @Test
    void tellsWhetherClusterIsInOperation() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 3, 1);
        assertThat(clusterService.isInOperation(cluster.getId())).isFalse();

        // Stops the first server's process without freezing it. The call returns the task, and the
        // next check expects that task still to be running.
        TaskInstance task = serverOperationService.stopServer(cluster.getId(), cluster.getServers().get(0).getId(),
                StopObServerRequest.builder().type(StopServerType.STOP_PROCESS).freezeServer(false).build());
        // This check uses the name and obClusterId overload while the task runs; the id overload
        // is checked before and after.
        assertThat(clusterService.isInOperation(cluster.getName(), cluster.getObClusterId())).isTrue();
        // Blocks until the task succeeds; only after that is the cluster expected to leave
        // operation.
        awaitSuccess(task);
        assertThat(clusterService.isInOperation(cluster.getId())).isFalse();
    }

    /**
     * Builds an input model, not a stored row: one zone with one running root server, PRIMARY
     * type, and attributes whose OS user is later expected as the creator. obClusterId is left
     * unset, so init has to assign one.
     */
    private Cluster newClusterModel(String name, String ip, int sqlPort) {
        Server server = new Server();
        server.setIp(ip);
        server.setPort(SVR_PORT);
        server.setSqlPort(sqlPort);
        server.setStatus(ObServerStatus.RUNNING);
        server.setWithRootserver(true);
        Zone zone = new Zone();
        zone.setName("zone1");
        zone.setStatus(ObZoneStatus.RUNNING);
        zone.getServers().add(server);
        Cluster cluster = new Cluster();
        cluster.setName(name);
        cluster.setType(ObClusterType.PRIMARY);
        cluster.setObVersion(OB_VERSION);
        cluster.setAttributes(ClusterAttributes.builder().svrPort(SVR_PORT).sqlPort(sqlPort).installPath(OB_HOME)
                .runPath(OB_HOME).operatingSystemUser(RUN_USER).build());
        cluster.getZones().add(zone);
        return cluster;
    }

    /** J8: a new cluster is registered CREATING with a new obClusterId, its group, zones and servers; no duplicates. */
    @Test
    void registersCluster() {
        String name = uniqueName("c");
        Cluster created = clusterService.init(newClusterModel(name, "10.255.0.1", SQL_PORT));

        ObClusterEntity saved = clusterDaoManager.nullSafeGetCluster(created.getId());
        assertThat(saved.getObClusterId()).isNotNull();
        assertThat(saved.getStatus()).isEqualTo(ObClusterStatus.CREATING);
        assertThat(saved.getSyncStatus()).isEqualTo(ObSyncStatus.VALID);
        // The creator is expected to equal the operatingSystemUser set in the attributes.
        assertThat(saved.getCreator()).isEqualTo(RUN_USER);
        // init also creates a cluster group named after the cluster.
        assertThat(saved.getGroupId()).isEqualTo(clusterGroupService.getByName(name).getId());
        assertThat(saved.getZones()).extracting(ObZoneEntity::getName).containsExactly("zone1");
        assertThat(saved.getServers()).extracting(ObServerEntity::getIp).containsExactly("10.255.0.1");

        // The second model reuses the name and the obClusterId that init assigned, but has another
        // server IP. The rejection expected below is about name plus obClusterId, so the IP change
        // does not avoid it.
        Cluster again = newClusterModel(name, "10.255.0.2", SQL_PORT);
        again.setObClusterId(saved.getObClusterId());
        // This rejection uses the JDK IllegalArgumentException with a message, not the project
        // exception with an error code.
        assertThatThrownBy(() -> clusterService.init(again)).isInstanceOf(java.lang.IllegalArgumentException.class)
                .hasMessage("cluster with same name and obClusterId already exists");
        // The failed call leaves no second row.
        assertThat(clusterDaoManager.listClusters(name)).hasSize(1);
    }

    /** J9: the managed cluster serving the metadb's address is found and marked as the meta cluster. */
    @Test
    void marksMetaCluster() {
        ObClusterEntity other = newCluster(OB_VERSION, 1, 1);
        // Registered on the loopback address with SQL port 3306, the same address and port the
        // first check below connects to.
        Cluster meta = clusterService.init(newClusterModel(uniqueName("meta"), "127.0.0.1", 3306));
        try {
            // This connection matches the meta model's server address and SQL port, and the check
            // is expected to pass with no password given.
            assertThat(clusterService.checkMetaClusterByRsList(ConnectProperties.builder().address("127.0.0.1")
                    .port(3306).tenantName("sys").username("root").build())).isTrue();
            ObServerEntity s = other.getServers().get(0);
            // A server belonging to the other cluster does not make that cluster the meta cluster.
            assertThat(clusterService.checkMetaClusterByRsList(ConnectProperties.builder().address(s.getIp())
                    .port(s.getSqlPort()).tenantName("sys").username("root").password(PASSWORD).build())).isFalse();

            // Marking is expected to store the name as META_CLUSTER_NAME and to add it to
            // OPS_BLACKLIST_OB_CLUSTERS.
            assertThat(clusterService.markMetaCluster().getClusterName()).isEqualTo(meta.getName());
            assertThat(propertyService.getProperty(PropertyService.META_CLUSTER_NAME)).isEqualTo(meta.getName());
            assertThat(propertyService.getProperty(PropertyService.OPS_BLACKLIST_OB_CLUSTERS)).contains(meta.getName());
        } finally {
            // Being in finally, the meta registration is removed even if an assertion fails. The
            // checks after it show that the delete clears both properties.
            clusterService.deleteClusterInfo(meta.getId());
        }
        assertThat(propertyService.getProperty(PropertyService.META_CLUSTER_NAME)).isEmpty();
        assertThat(propertyService.getProperty(PropertyService.OPS_BLACKLIST_OB_CLUSTERS)).doesNotContain(meta.getName());
    }

    /**
     * A single request that binds or unbinds one tag, given by tag id.
     */
    private List<ResourceTagRequest> tagRequest(TagEntity tag, TagResourceAction action) {
        return List.of(ResourceTagRequest.builder().tagId(tag.getId()).action(action).build());
    }

    /** J10: delete removes the rows; retained for the config server (service names) cluster and tenants stay. */
    @Test
    void deletesClusterRecords() {
        ObClusterEntity cluster = newCluster("4.2.4.0", 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        TagEntity tag = newTag(uniqueName("k"), "v");
        // Tagging first lets the delete below be checked for removing tag mappings.
        clusterService.tagResource(cluster.getId(), tagRequest(tag, TagResourceAction.TAG));

        // With the flag set to true, the cluster row stays but its zones and servers are removed.
        // Its tenants stay too, while its tag mappings are removed.
        clusterService.deleteClusterInfo(cluster.getId(), true);
        ObClusterEntity retained = clusterDaoManager.nullSafeGetCluster(cluster.getId());
        assertThat(retained.getZones()).isEmpty();
        assertThat(retained.getServers()).isEmpty();
        assertThat(tenantDaoManager.listTenant(cluster.getId())).extracting(ObTenantEntity::getId).contains(tenant.getId());
        assertThat(tagService.findTagMappingByResourceIdAndType(List.of(cluster.getId()), TagResourceType.OB_CLUSTER))
                .isEmpty();

        // The overload without the flag then removes the cluster row and its tenants.
        clusterService.deleteClusterInfo(cluster.getId());
        assertThat(clusterDao.tryGetObClusterById(cluster.getId())).isEmpty();
        assertThat(tenantDaoManager.listTenant(cluster.getId())).isEmpty();
    }

    /** J11: running log archive and data backup of a tenant show as running backup tasks. */
    @Test
    void listsRunningBackupTasks() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // Nothing is reported as running before the first backup starts.
        assertThat(clusterService.hasRunningBackupTasks(cluster.getId())).isFalse();

        var backup = backupAccessorFactory.createBackupObAccessor(tenant.getId()).backup();
        // The archive destination is set before log backup starts, with a path per tenant under a
        // file URL.
        backup.setLogArchiveDest("file:///backup/" + tenant.getName() + "/archive");
        backup.startLogBackup();
        // Running log archiving counts as one log task and no data task, and it already makes
        // hasRunningBackupTasks true.
        assertThat(clusterService.listRunningLogBackupTasks(cluster.getId())).hasSize(1);
        assertThat(clusterService.listRunningDataBackupTasks(cluster.getId())).isEmpty();
        assertThat(clusterService.hasRunningBackupTasks(cluster.getId())).isTrue();
        // Data backup goes to a separate path next to the archive and then shows as one running
        // data task.
        backup.startDataBackup("file:///backup/" + tenant.getName() + "/data", false);
        assertThat(clusterService.listRunningDataBackupTasks(cluster.getId())).hasSize(1);
    }

    /** J12: tags are bound, listed with the cluster's tenants and unbound; on an unknown cluster the binding is rolled back. */
    @Test
    void tagsCluster() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        TagEntity tag = newTag(uniqueName("k"), "v");
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // The tenant is tagged directly through the tag service, not through the cluster.
        tagService.doTag(List.of(tag.getId()), tenant.getId(), TagResourceType.OB_TENANT);

        // tagResource returns the cluster with its tags as they are after the change.
        assertThat(clusterService.tagResource(cluster.getId(), tagRequest(tag, TagResourceAction.TAG)).getTags())
                .extracting(Tag::getId).containsExactly(tag.getId());
        // The listing carries the tenant's own tags on the nested tenant entry.
        assertThat(clusterService.listClusters(named(cluster.getName()), Pageable.unpaged()).getContent())
                .singleElement().satisfies(c -> assertThat(c.getTenants()).filteredOn(t -> t.getId().equals(tenant.getId()))
                        .singleElement().satisfies(t -> assertThat(t.getTags()).extracting(Tag::getId)
                                .containsExactly(tag.getId())));
        // After UNTAG the tag list may be either null or empty; both pass.
        assertThat(clusterService.tagResource(cluster.getId(), tagRequest(tag, TagResourceAction.UNTAG)).getTags())
                .isNullOrEmpty();

        // Tagging an unknown id fails with NotFoundException, and the check below finds no mapping
        // left for that id.
        assertThatThrownBy(() -> clusterService.tagResource(Long.MAX_VALUE, tagRequest(tag, TagResourceAction.TAG)))
                .isInstanceOf(NotFoundException.class);
        assertThat(tagService.findTagMappingByResourceIdAndType(List.of(Long.MAX_VALUE), TagResourceType.OB_CLUSTER))
                .isEmpty();
    }

    /** J13: only RUNNING and OPERATING may be set by hand, and only from one of them. */
    @Test
    void updatesClusterStatusByHand() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);

        // A fresh cluster is RUNNING, so the move to OPERATING is allowed; both the returned model
        // and the stored row show it.
        assertThat(clusterService.updateClusterStatus(cluster.getId(), "OPERATING").getStatus())
                .isEqualTo(ObClusterStatus.OPERATING);
        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getStatus()).isEqualTo(ObClusterStatus.OPERATING);

        // A target other than RUNNING or OPERATING is rejected with the JDK exception and a
        // message.
        assertThatThrownBy(() -> clusterService.updateClusterStatus(cluster.getId(), "STOPPED"))
                .isInstanceOf(java.lang.IllegalArgumentException.class).hasMessage("invalid cluster status STOPPED");
        // Sets STOPPED through the DAO, bypassing the service check, so that the current status is
        // not a permitted source.
        clusterDaoManager.updateCluster(cluster.getId(), ObClusterStatus.STOPPED);
        // From STOPPED even a permitted target fails, this time with the project exception and
        // OB_CLUSTER_STATUS_NOT_VALID.
        assertThatThrownBy(() -> clusterService.updateClusterStatus(cluster.getId(), "RUNNING"))
                .isInstanceOf(IllegalArgumentException.class)
                .extracting(e -> ((OcpException) e).getErrorCode()).isEqualTo(ErrorCodes.OB_CLUSTER_STATUS_NOT_VALID);
    }

    /** J14: the analysis streams back the cluster's state and answers the question. */
    @Test
    void analyzesClusterStatus() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);

        // The result is a reactive stream of server-sent events. Mapping each event to its data
        // and blocking on collectList waits for the stream to complete and keeps the lines in
        // order.
        List<String> lines = clusterService.analyzeClusterStatus(cluster.getId(),
                new ObClusterStatusAnalyzeParam("why slow?")).map(ServerSentEvent::data).collectList().block();

        assertThat(lines.get(0)).isEqualTo("Cluster " + cluster.getName() + " (version " + OB_VERSION + ") is RUNNING.");
        // The question asked is expected to appear in at least one line.
        assertThat(lines).anyMatch(l -> l.contains("why slow?"));
    }

    /** J15: division, materialized view and killed-session data come from the cluster (none in a fresh one). */
    @Test
    void readsDiagnosticsData() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);

        // A fresh cluster is expected to report a split count of zero and an empty auto table type
        // map.
        var division = clusterService.getDivisionInfo(cluster.getId());
        assertThat(division.getSplitNum()).isZero();
        assertThat(division.getAutoTableTypeMap()).isEqualTo(Map.of());
        // These lists come back empty, not null, when there is nothing to report.
        assertThat(clusterService.getMViewRefreshResultDtoList(cluster.getId())).isEmpty();
        assertThat(clusterService.getMViewRefreshDelayDtoList(cluster.getId())).isEmpty();
        assertThat(clusterService.getSessionKillResult(cluster.getId())).isEmpty();
    }

    /** Unknown ids and names are not found, by id, by overview and by name:obClusterId. */
    @Test
    void unknownClusterIsNotFound() {
        // A unique name with no cluster behind it, so the obClusterId of 1 passed with it finds
        // nothing.
        String name = uniqueName("none");
        // Lookups by id fail with OB_CLUSTER_ID_NOT_FOUND, while the two name-based lookups below
        // fail with OB_CLUSTER_NAME_NOT_FOUND.
        assertThatThrownBy(() -> clusterService.getClusterInfo(Long.MAX_VALUE))
                .extracting(e -> ((OcpException) e).getErrorCode()).isEqualTo(ErrorCodes.OB_CLUSTER_ID_NOT_FOUND);
        assertThatThrownBy(() -> clusterService.getClusterAlarmSummaries(Long.MAX_VALUE))
                .extracting(e -> ((OcpException) e).getErrorCode()).isEqualTo(ErrorCodes.OB_CLUSTER_ID_NOT_FOUND);
        assertThatThrownBy(() -> clusterService.nullSafeGetClusterByNameAndObClusterId(name, 1L))
                .extracting(e -> ((OcpException) e).getErrorCode()).isEqualTo(ErrorCodes.OB_CLUSTER_NAME_NOT_FOUND);
        assertThatThrownBy(() -> clusterService.isInOperation(name, 1L))
                .extracting(e -> ((OcpException) e).getErrorCode()).isEqualTo(ErrorCodes.OB_CLUSTER_NAME_NOT_FOUND);
    }
}
