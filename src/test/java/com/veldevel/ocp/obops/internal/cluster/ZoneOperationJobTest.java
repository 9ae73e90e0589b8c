/*
 * Runs the zone jobs of ZoneOperationServiceImpl end to end on clusters built by newCluster in
 * JobTestSupport. Each test submits an operation and, where a result is returned, waits on it with
 * awaitSuccess. It then compares the metadb zone and server rows with the host's observer
 * processes and with the zone as the live cluster reports it through liveZone. The add test also
 * creates a tenant, a unit spec and an IDC so that one new zone can take a tenant replica. The IDC
 * change is checked on zone and host rows and on the region and IDC names the cluster reports. A
 * last test checks refusals and their error codes, and that the zone stays RUNNING afterwards.
 */
package com.veldevel.ocp.obops.internal.cluster;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObUnitSpecEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObUnitSpecRepository;
import com.veldevel.ocp.obops.cluster.param.AddZoneParam;
import com.veldevel.ocp.obops.cluster.param.ModifyZoneIdcParam;
import com.veldevel.ocp.obops.tenant.param.AddReplicaParam;
import com.veldevel.ocp.obops.tenant.param.ResourcePoolParam;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;

import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ZoneOperationJobTest extends JobTestSupport {

    @Autowired
    private ZoneOperationServiceImpl zoneOperationService;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private RegionRepository regionRepository;
    @Autowired
    private ObUnitSpecRepository unitSpecRepository;

    /** J8 add zones (list form expanding a tenant into the new zone, single form) and J9 delete zone (with its server). */
    @Test
    void addsAndDeletesZones() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity tenant = newTenant(cluster, uniqueName("t"), TenantMode.MYSQL);
        // Unit spec of 1 CPU and 1 GiB of memory (1L << 30 = 1073741824 bytes), used for the
        // resource pool of the new replica.
        String spec = unitSpecRepository.save(ObUnitSpecEntity.builder().name(uniqueName("spec")).maxCpu(1.0).minCpu(1.0)
                .maxMemorySize(1L << 30).minMemorySize(1L << 30).build()).getName();
        // One new IDC is shared by both new zones and their hosts, and zoneParam refers to it by
        // name.
        IdcEntity idc = newIdc();
        HostEntity host4 = newHost(idc.getId());
        HostEntity host5 = newHost(idc.getId());
        AddZoneParam zone4 = zoneParam("zone4", idc, host4);
        // Only zone4 carries a FULL replica for the tenant, so the list form also expands the
        // tenant into the new zone.
        zone4.setAddReplicaParams(List.of(new AddReplicaParam(tenant.getId(), tenant.getName(), "zone4", ReplicaType.FULL,
                new ResourcePoolParam(spec, 1L))));

        // The list overload and the single-param overload each run once.
        awaitSuccess(zoneOperationService.addZone(cluster.getId(), List.of(zone4)));
        awaitSuccess(zoneOperationService.addZone(cluster.getId(), zoneParam("zone5", idc, host5)));
        for (String name : List.of("zone4", "zone5")) {
            ObZoneEntity zone = clusterDaoManager.nullSafeGetZone(cluster.getId(), name);
            assertThat(zone.getStatus()).isEqualTo(ObZoneStatus.RUNNING);
            assertThat(zone.getIdcId()).isEqualTo(idc.getId());
            assertThat(zone.getServers()).singleElement().satisfies(s -> {
                assertThat(s.getStatus()).isEqualTo(ObServerStatus.RUNNING);
                assertThat(observerRunning(s)).isTrue();
            });
            assertThat(liveZone(cluster, name).getStatus()).isEqualTo("ACTIVE");
        }
        // zone5's server entity is kept before deletion so its host can be checked for an observer
        // afterwards.
        ObServerEntity server5 = clusterDaoManager.nullSafeGetZone(cluster.getId(), "zone5").getServers().get(0);
        // Polls every 500 ms (500_000_000 ns) for up to 60 s until the tenant's zone list names
        // zone4, rather than reading it once. Past the deadline the assertion fails with its
        // message.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!tenantDaoManager.nullSafeGetTenant(tenant.getId()).getZoneList().contains("zone4")) {
            assertThat(System.currentTimeMillis()).as("tenant not expanded to zone4").isLessThan(deadline);
            LockSupport.parkNanos(500_000_000L);
        }

        awaitSuccess(zoneOperationService.deleteZone(cluster.getId(), "zone5"));

        // Metadb and the live cluster must agree that zone1 and zone4 remain and zone5 is gone.
        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getZones()).extracting(ObZoneEntity::getName)
                .containsExactlyInAnyOrder("zone1", "zone4");
        assertThat(obOperatorFactory.createClusterOperator(cluster.getId()).listZones()).extracting(ObZone::getZone)
                .containsExactlyInAnyOrder("zone1", "zone4");
        assertThat(observerRunning(server5)).isFalse();
        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getStatus()).isEqualTo(ObClusterStatus.RUNNING);
    }

    /** J11 stop zone (its server frozen after the zone stopped) and J10 start zone. */
    @Test
    void stopsAndStartsZone() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 3, 1);
        // zone3's server is read first so its row and process can be checked after the stop and
        // after the start.
        ObServerEntity server = clusterDaoManager.nullSafeGetZone(cluster.getId(), "zone3").getServers().get(0);

        // zone3 is stopped with the flag true, and its server must end PROCESS_STOPPED with no
        // observer process.
        awaitSuccess(zoneOperationService.stopZone(cluster.getId(), "zone3", true));
        assertThat(clusterDaoManager.nullSafeGetZone(cluster.getId(), "zone3").getStatus()).isEqualTo(ObZoneStatus.STOPPED);
        assertThat(clusterDaoManager.nullSafeGetServer(server.getId()).getStatus()).isEqualTo(ObServerStatus.PROCESS_STOPPED);
        assertThat(observerRunning(server)).isFalse();
        assertThat(liveZone(cluster, "zone3").getStatus()).isEqualTo("INACTIVE");

        awaitSuccess(zoneOperationService.startZone(cluster.getId(), "zone3"));
        assertThat(clusterDaoManager.nullSafeGetZone(cluster.getId(), "zone3").getStatus()).isEqualTo(ObZoneStatus.RUNNING);
        assertThat(clusterDaoManager.nullSafeGetServer(server.getId()).getStatus()).isEqualTo(ObServerStatus.RUNNING);
        assertThat(observerRunning(server)).isTrue();
        assertThat(liveZone(cluster, "zone3").getStatus()).isEqualTo("ACTIVE");
        assertThat(clusterDaoManager.nullSafeGetCluster(cluster.getId()).getStatus()).isEqualTo(ObClusterStatus.RUNNING);
    }

    /** J12 restart zone with a freeze: new observer processes, zone and server RUNNING. */
    @Test
    void restartsZone() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 3, 1);
        ObServerEntity server = clusterDaoManager.nullSafeGetZone(cluster.getId(), "zone2").getServers().get(0);
        // The observer pid before the restart. Afterwards exactly one observer must run with a
        // different pid, which shows a new process.
        Integer pid = processes(server.getHostId(), "observer").get(0).getPid();

        awaitSuccess(zoneOperationService.restartZone(cluster.getId(), "zone2", true));

        assertThat(clusterDaoManager.nullSafeGetZone(cluster.getId(), "zone2").getStatus()).isEqualTo(ObZoneStatus.RUNNING);
        assertThat(clusterDaoManager.nullSafeGetServer(server.getId()).getStatus()).isEqualTo(ObServerStatus.RUNNING);
        assertThat(processes(server.getHostId(), "observer")).singleElement()
                .satisfies(p -> assertThat(p.getPid()).isNotEqualTo(pid));
        assertThat(liveZone(cluster, "zone2").getStatus()).isEqualTo("ACTIVE");
    }

    /** J13 change zone IDC: zone and host rows, and the zone's region and IDC in the cluster. */
    @Test
    void modifiesZoneIdc() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 3, 1);
        IdcEntity idc = newIdc();

        // modifyZoneIdc is not passed to awaitSuccess, so its effects are checked as soon as the
        // call returns.
        zoneOperationService.modifyZoneIdc(cluster.getId(), new ModifyZoneIdcParam(idc.getId(), List.of("zone3")));

        ObZoneEntity zone = clusterDaoManager.nullSafeGetZone(cluster.getId(), "zone3");
        assertThat(zone.getIdcId()).isEqualTo(idc.getId());
        // The host under zone3's server must move to the new IDC as well.
        assertThat(hostRepository.findById(zone.getServers().get(0).getHostId()).orElseThrow().getIdcId())
                .isEqualTo(idc.getId());
        // The live cluster must report, for zone3, the new IDC's name and the name of that IDC's
        // region.
        ObZone live = liveZone(cluster, "zone3");
        assertThat(live.getIdc()).isEqualTo(idc.getName());
        assertThat(live.getRegion()).isEqualTo(regionRepository.findById(idc.getRegionId()).orElseThrow().getName());
        // zone1 keeps its former IDC, so only the listed zone changed.
        assertThat(clusterDaoManager.nullSafeGetZone(cluster.getId(), "zone1").getIdcId()).isNotEqualTo(idc.getId());
    }

    @Test
    void refusesZoneOperationsOnBadInput() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);

        // zone1 is RUNNING, so starting it is refused as an invalid status.
        assertCode(() -> zoneOperationService.startZone(cluster.getId(), "zone1"), ErrorCodes.OB_ZONE_STATUS_NOT_VALID);
        assertCode(() -> zoneOperationService.stopZone(cluster.getId(), "nozone", false),
                ErrorCodes.OB_ZONE_NAME_NOT_FOUND);
        // IDC id -1 matches no IDC.
        assertCode(() -> zoneOperationService.modifyZoneIdc(cluster.getId(),
                new ModifyZoneIdcParam(-1L, List.of("zone1"))), ErrorCodes.COMPUTE_IDC_NOT_FOUND);
        // After the three refusals zone1 is still RUNNING.
        assertThat(clusterDaoManager.nullSafeGetZone(cluster.getId(), "zone1").getStatus())
                .isEqualTo(ObZoneStatus.RUNNING);
    }

    /**
     * ARCH and OS come from JobTestSupport, and the IDC is given by name rather than by id.
     */
    private static AddZoneParam zoneParam(String name, IdcEntity idc, HostEntity host) {
        return AddZoneParam.builder().name(name).idcName(idc.getName()).architecture(ARCH).packageOperatingSystem(OS)
                .servers(List.of(host.getId())).build();
    }

    /**
     * Finds the zone in the live cluster by exact name. orElseThrow raises NoSuchElementException
     * when the cluster lists no such zone.
     */
    private ObZone liveZone(ObClusterEntity cluster, String name) {
        return obOperatorFactory.createClusterOperator(cluster.getId()).listZones().stream()
                .filter(z -> z.getZone().equals(name)).findFirst().orElseThrow();
    }
}
