/*
 * Spring service that finds the id of the task currently operating on a cluster, zone, server or
 * tenant. Each overload pairs the object with its own TaskQueryMapper and delegates to the
 * inherited findOperatingTask. For clusters and tenants it returns empty without querying when the
 * status is not in operation; zones and servers are always queried.
 */
package com.veldevel.ocp.obops.internal.diag;

import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.query.AbstractTaskFinder;
import com.veldevel.ocp.service.task.query.TaskQueryMapper;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ObOperationTaskFinder extends AbstractTaskFinder {

    /**
     * There is one mapper per object type, created with the finder and reused by every call.
     */
    private final TaskQueryMapper<Cluster> clusterTaskQueryMapper = new ClusterTaskQueryMapper();
    private final TaskQueryMapper<Zone> zoneTaskQueryMapper = new ZoneTaskQueryMapper();
    private final TaskQueryMapper<Server> serverTaskQueryMapper = new ServerTaskQueryMapper();
    private final TaskQueryMapper<Tenant> tenantTaskQueryMapper = new TenantTaskQueryMapper();

    @Autowired
    public ObOperationTaskFinder(TaskService taskService) {
        super(taskService);
    }

    public Optional<Long> findOperatingTask(Cluster cluster) {
        // The status must be non-null. Skipping the query here means a cluster outside any
        // operation never reaches the task service.
        if (!cluster.getStatus().isInOperation()) {
            return Optional.empty();
        }
        return findOperatingTask(cluster, clusterTaskQueryMapper);
    }

    public Optional<Long> findOperatingTask(Zone zone) {
        // Zones have no status guard here, so every call queries for a task.
        return findOperatingTask(zone, zoneTaskQueryMapper);
    }

    public Optional<Long> findOperatingTask(Server server) {
        return findOperatingTask(server, serverTaskQueryMapper);
    }

    public Optional<Long> findOperatingTask(Tenant tenant) {
        // Uses the same short-circuit as for clusters, based on the tenant's status.
        if (!tenant.getStatus().isInOperation()) {
            return Optional.empty();
        }
        return findOperatingTask(tenant, tenantTaskQueryMapper);
    }
}
