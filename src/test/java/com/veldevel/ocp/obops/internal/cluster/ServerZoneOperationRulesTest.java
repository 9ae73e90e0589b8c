/*
 * Unit tests of the pre-checks in ServerOperationServiceImpl and ZoneOperationServiceImpl, with
 * Mockito mocks injected into both real services so a submitted task only reaches the mocked
 * TaskInstanceManager. setUp builds a RUNNING cluster with zone z1 of two servers and routes the
 * cluster lookup and the resource operator to shared mocks. Each test then shapes the cluster, or
 * the units the resources mock reports, and asserts the error code its request is refused with.
 * The zone helper keeps the cluster, zone and server lists and the DAO stubs in step, so tests
 * that add zones or remove servers see consistent data.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static com.veldevel.ocp.JobTestSupport.assertCode;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.param.AddServerParam;
import com.veldevel.ocp.obops.cluster.param.AddZoneParam;
import com.veldevel.ocp.obops.cluster.param.DeleteObServerRequest;
import com.veldevel.ocp.obops.cluster.param.ReinstallServerParam;
import com.veldevel.ocp.obops.cluster.param.RestartServerParam;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.service.bindcpucore.service.CpuCoreBindService;
import com.veldevel.ocp.service.ob.ObConstraints;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.obshell.ObShellManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;
import org.springframework.test.util.ReflectionTestUtils;

/** Pre-checks of the server and zone operations: units left on servers and zones, IDC, OS, majority. */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class ServerZoneOperationRulesTest {

    /**
     * Lenient strictness lets stubs that a test never reaches, such as the per-server
     * findObServerEntity ones, go unused without failing it.
     */
    @Mock
    private ClusterDaoManager clusterDaoManager;
    @Mock
    private UserObOperatorFactory userObOperatorFactory;
    @Mock
    private PropertyManager propertyManager;
    @Mock
    private HostService hostService;
    @Mock
    private TaskInstanceManager taskInstanceManager;
    @Mock
    private CpuCoreBindService cpuCoreBindService;
    @Mock
    private ObShellManager obShellManager;
    @InjectMocks
    private ServerOperationServiceImpl servers;
    @InjectMocks
    private ZoneOperationServiceImpl zones;

    private final ResourceOperator resources = mock(ResourceOperator.class);
    private ObClusterEntity cluster;

    @BeforeEach
    void setUp() {
        // Both lists are mutable ArrayLists because the zone helper and some tests add to them or
        // remove from them.
        cluster = ObClusterEntity.builder().id(1L).name("c1").obClusterId(10L).obVersion("4.2.1.0")
                .status(ObClusterStatus.RUNNING).zones(new ArrayList<>()).servers(new ArrayList<>()).build();
        zone("z1", 2);
        when(clusterDaoManager.nullSafeGetCluster(1L)).thenReturn(cluster);
        when(userObOperatorFactory.createResourceOperator(1L)).thenReturn(resources);
    }

    /**
     * Builds a RUNNING zone in IDC 1000 with package OS el7 and registers it in the cluster. It
     * stubs nullSafeGetZone for the zone and findObServerEntity for each of its servers under
     * cluster id 1.
     */
    private ObZoneEntity zone(String name, int serverCount) {
        ObZoneEntity zone = ObZoneEntity.builder().name(name).cluster(cluster).status(ObZoneStatus.RUNNING)
                .packageOperatingSystem("el7").idcId(1000L).servers(new ArrayList<>()).build();
        for (int i = 0; i < serverCount; i++) {
            long id = cluster.getServers().size() + 11;
            ObServerEntity server = ObServerEntity.builder().id(id).ip("10.0.0." + id).port(2882).hostId(id * 10)
                    .status(ObServerStatus.RUNNING).cluster(cluster).zone(zone).build();
            zone.getServers().add(server);
            cluster.getServers().add(server);
            when(clusterDaoManager.findObServerEntity(1L, id)).thenReturn(server);
        }
        cluster.getZones().add(zone);
        when(clusterDaoManager.nullSafeGetZone(1L, name)).thenReturn(zone);
        return zone;
    }

    private static ObUnit unit(String tenant, String zone, String ip) {
        return ObUnit.builder().tenantName(tenant).zone(zone).svrIp(ip).build();
    }

    @Test
    void deleteRefusedWhileATenantKeepsMoreUnitsInTheZoneThanServersRemain() {
        // Tenant t1 has two units in z1, while deleting server 11 would leave only one server
        // there.
        when(resources.listUnitByZone("z1")).thenReturn(List.of(unit("t1", "z1", "10.0.0.11"),
                unit("t1", "z1", "10.0.0.12")));
        assertCode(() -> servers.deleteServer(1L, new DeleteObServerRequest(11L, false)),
                ErrorCodes.OB_SERVER_REMAIN_NUM_LESS_THAN_UNIT_NUM);
    }

    @Test
    void deleteIgnoresMetaTenantsAndKeepsTheServersFormerStatus() {
        // Server 11 is set to SERVICE_STOPPED, so the captured context must carry that status and
        // not RUNNING.
        cluster.getServers().get(0).setStatus(ObServerStatus.SERVICE_STOPPED);
        // Two META$1002 units against one remaining server match the counts of the refused case
        // above, yet this delete must go ahead.
        when(resources.listUnitByZone("z1")).thenReturn(List.of(unit("META$1002", "z1", "10.0.0.11"),
                unit("META$1002", "z1", "10.0.0.12")));

        servers.deleteServer(1L, new DeleteObServerRequest(11L, false));

        // The context given to submitManualTask is captured to read FORMER_SERVER_STATUS, which is
        // stored as the enum's name.
        ArgumentCaptor<Context> context = ArgumentCaptor.forClass(Context.class);
        verify(taskInstanceManager).submitManualTask(any(), context.capture(), anyList());
        assertThat(context.getValue().get(ContextKey.FORMER_SERVER_STATUS)).isEqualTo("SERVICE_STOPPED");
        verify(clusterDaoManager).updateServer(11L, ObServerStatus.DELETING);
    }

    @Test
    void restartWithoutForceNeedsASecondServer() {
        // Index 1 is removed from both the zone list and the cluster list, so only server 11 is
        // left.
        cluster.getZones().get(0).getServers().remove(1);
        cluster.getServers().remove(1);
        assertCode(() -> servers.restartServer(1L, 11L, new RestartServerParam(false, false)),
                ErrorCodes.OB_SERVER_SINGLE_SERVER_STOP_NOT_ALLOWED);
    }

    @Test
    void reinstallRefusedForTheLastServerOfAZoneHoldingUnits() {
        zone("z2", 1);
        when(resources.listUnit(any())).thenReturn(List.of(unit("t1", "z2", "10.0.0.13")));
        assertCode(() -> servers.reinstallServer(1L, 13L, new ReinstallServerParam()),
                ErrorCodes.OB_SERVER_REPLICA_EXISTS_REINSTALL_NOT_ALLOWED);
    }

    @Test
    void addServerNeedsTheZonesPackageOs() {
        // z1 was built with package OS el7, so el8 on the request is refused.
        AddServerParam param = AddServerParam.builder().zoneName("z1").servers(List.of(30L))
                .packageOperatingSystem("el8").build();
        assertCode(() -> servers.addServer(1L, param), ErrorCodes.COMMON_ILLEGAL_ARGUMENT);
    }

    @Test
    void hostMustBeInTheZonesIdcComparedByValue() {
        // With the single-IDC property on, host 30 sits in IDC 2000 while the zone's IDC is 1000.
        when(propertyManager.isSingleIdcForZoneEnabled()).thenReturn(true);
        Host host = Host.builder().id(30L).innerIpAddress("10.0.1.1").architecture("x86_64").idcId(2000L).build();
        when(hostService.findHost(30L)).thenReturn(host);
        // validateHost is private, so it is invoked by reflection with host id, IDC id and
        // architecture.
        assertCode(() -> ReflectionTestUtils.invokeMethod(servers, "validateHost", 30L, 1000L, "x86_64"),
                ErrorCodes.COMPUTE_HOST_IDC_NOT_MATCH_ZONE);

        // 1000 lies outside the -128 to 127 range that Long.valueOf must cache, so the host's IDC
        // and the argument may be distinct Long objects that are equal only by value.
        host.setIdcId(Long.valueOf(1000L));
        // Inside the try every static ObConstraints method returns Mockito's default answer
        // instead of running, and closing the block restores them.
        try (MockedStatic<ObConstraints> constraints = mockStatic(ObConstraints.class)) {
            assertThatCode(() -> ReflectionTestUtils.invokeMethod(servers, "validateHost", 30L, Long.valueOf(1000L),
                    "x86_64")).doesNotThrowAnyException();
        }
    }

    @Test
    void addZoneNamesMustBeDistinctAndNew() {
        // Both params use the name z2 and differ only in their host.
        AddZoneParam z2 = AddZoneParam.builder().name("z2").architecture("x86_64").packageOperatingSystem("el7")
                .servers(List.of(30L)).build();
        AddZoneParam again = AddZoneParam.builder().name("z2").architecture("x86_64").packageOperatingSystem("el7")
                .servers(List.of(31L)).build();
        // An unstubbed boolean mock returns false, so isZoneNotExist would report z2 as existing
        // here too. Getting the duplicate code therefore relies on the duplicate check coming
        // first.
        assertCode(() -> zones.addZone(1L, List.of(z2, again), false), ErrorCodes.OB_ZONE_NAME_HAS_DUPLICATE);

        // With z2 reported as existing, a single request that is otherwise valid fails on the
        // name.
        when(clusterDaoManager.isZoneNotExist(1L, "z2")).thenReturn(false);
        assertCode(() -> zones.addZone(1L, List.of(z2), false), ErrorCodes.OB_ZONE_NAME_ALREADY_EXISTS);
    }

    @Test
    void deleteZoneRefusedWhileItHoldsUnitsUsedOrNot() {
        // A unit listed in z1 blocks the zone's deletion.
        when(resources.listUnit(any())).thenReturn(List.of(unit("t1", "z1", "10.0.0.11")));
        assertCode(() -> zones.deleteZone(1L, "z1"), ErrorCodes.OB_ZONE_STILL_HAS_UNIT);

        when(resources.listUnit(any())).thenReturn(List.of());
        // With no units listed, an unused unit on a z1 server still blocks deletion; here that
        // unit has no tenant name.
        when(resources.listUnusedUnit()).thenReturn(List.of(unit(null, "z1", "10.0.0.12")));
        assertCode(() -> zones.deleteZone(1L, "z1"), ErrorCodes.OB_ZONE_STILL_HAS_UNIT);
    }

    @Test
    void stoppingAZoneMustLeaveAMajorityOfZonesRunning() {
        // z1 is RUNNING, z2 STOPPED and z3 RUNNING. Stopping z1 would leave one running zone out
        // of three, which is no majority. Zones with zero servers do not shift the server ids.
        zone("z2", 0).setStatus(ObZoneStatus.STOPPED);
        zone("z3", 0);
        assertCode(() -> zones.stopZone(1L, "z1", false), ErrorCodes.OB_ZONE_STOP_BREAKS_MAJORITY);
    }
}
