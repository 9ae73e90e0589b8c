/*
 * Checks the per-type mappers that turn an object's status into task queries, each a
 * TaskInstanceTagQueryParam that names task types and a scope. Queries come most specific first
 * (server, then zone, then cluster), and a status with no operation maps to none.
 * ObOperationTaskFinder does not call the task service for objects in a steady status.
 */
package com.veldevel.ocp.obops.internal.diag;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;

import java.util.List;

import org.junit.jupiter.api.Test;

class TaskQueryMapperTest {

    /**
     * Builds an expected query with unset scope fields left null; containsExactly compares these
     * params by equality and order.
     */
    private static TaskInstanceTagQueryParam param(List<String> names, Long clusterId, String zone, Long serverId,
            Long tenantId, String tenantName) {
        return TaskInstanceTagQueryParam.builder().taskNames(names).clusterId(clusterId).zoneName(zone)
                .serverId(serverId).tenantId(tenantId).tenantName(tenantName).build();
    }

    @Test
    void zoneAndServerStatusesMapToTheirOwnAndWiderTasks() {
        Zone zone = new Zone();
        zone.setClusterId(1L);
        zone.setName("z1");
        zone.setStatus(ObZoneStatus.STARTING);
        // A starting zone yields its own start task scoped to cluster and zone, then the
        // cluster-wide start task, in that order.
        assertThat(new ZoneTaskQueryMapper().map(zone)).containsExactly(
                param(List.of("Start OB zone"), 1L, "z1", null, null, null),
                param(List.of("Start OB cluster"), 1L, null, null, null, null));

        Server server = new Server();
        server.setId(7L);
        server.setClusterId(1L);
        server.setZoneName("z1");
        server.setStatus(ObServerStatus.PROCESS_STOPPING);
        // A stopping server is looked up by server id alone, then by its zone, then by its
        // cluster.
        assertThat(new ServerTaskQueryMapper().map(server)).containsExactly(
                param(List.of("Stop OB server"), null, null, 7L, null, null),
                param(List.of("Stop OB zone"), 1L, "z1", null, null, null),
                param(List.of("Stop OB cluster"), 1L, null, null, null, null));
        server.setStatus(ObServerStatus.UNAVAILABLE);
        // UNAVAILABLE is not an operation status, so no query is produced.
        assertThat(new ServerTaskQueryMapper().map(server)).isEmpty();
    }

    @Test
    void tenantAndClusterStatusesMapByIdOrName() {
        Tenant tenant = Tenant.builder().id(5L).clusterId(1L).name("t1").status(TenantStatus.CLONING).build();
        // A cloning tenant is matched by tenant id only.
        assertThat(new TenantTaskQueryMapper().map(tenant))
                .containsExactly(param(List.of("Clone tenant"), null, null, null, 5L, null));
        tenant.setStatus(TenantStatus.RESTORING);
        // A restoring tenant is matched by cluster id and tenant name, across both restore task
        // names.
        assertThat(new TenantTaskQueryMapper().map(tenant)).containsExactly(
                param(List.of("Common restore", "Sampling inspect restore"), 1L, null, null, null, "t1"));

        Cluster cluster = new Cluster();
        cluster.setId(1L);
        cluster.setStatus(ObClusterStatus.OPERATING);
        // An operating cluster matches every operation task type within that cluster.
        assertThat(new ClusterTaskQueryMapper().map(cluster))
                .containsExactly(param(ObOperationTaskType.taskNames(), 1L, null, null, null, null));
    }

    @Test
    void objectsNotInOperationAreNotLookedUp() {
        TaskService taskService = mock(TaskService.class);
        Cluster cluster = new Cluster();
        cluster.setStatus(ObClusterStatus.RUNNING);
        assertThat(new ObOperationTaskFinder(taskService).findOperatingTask(cluster)).isEmpty();
        assertThat(new ObOperationTaskFinder(taskService)
                .findOperatingTask(Tenant.builder().status(TenantStatus.NORMAL).build())).isEmpty();
        // Steady statuses resolve to empty before the task service is reached.
        verifyNoInteractions(taskService);
    }
}
