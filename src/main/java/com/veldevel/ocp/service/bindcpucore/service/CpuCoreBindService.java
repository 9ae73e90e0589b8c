/*
 * Decides whether core binding steps join a task flow and hands them their input. Each append
 * method returns at once when the cluster has no binding rows. Otherwise it writes the cluster id,
 * the server ids and the zone filter into the task context, under keys built from the operation
 * type, and appends a Bind or Unbind subtask to the builder. The zone-level method resolves the
 * zone's servers first, then delegates to the server-level one.
 */
package com.veldevel.ocp.service.bindcpucore.service;

import com.veldevel.ocp.core.metadb.repo.bindcpucore.CpuCoreBindEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreOperationType;
import com.veldevel.ocp.service.bindcpucore.task.ObServerCpuCoreBindTask;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Adds the core binding steps to operations on servers of clusters that have core binding on;
 * for other clusters it adds nothing.
 */
@Service
public class CpuCoreBindService {

    @Autowired
    private CpuCoreBindDaoManager cpuCoreBindDaoManager;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /** For the servers of the zone, or of the whole cluster when zoneName is null. */
    public void appendObCpuBindCoreSubTasks(Long clusterId, Context context, TemplateBuilder builder,
            BindCoreOperationType operationType, String zoneName) {
        // Checked here as well as in the delegate, so a cluster without bindings never loads its
        // servers.
        if (cpuCoreBindDaoManager.listByClusterId(clusterId).isEmpty()) {
            return;
        }
        // A null zoneName keeps every server; the zone filter passed on below is null because the
        // servers are already filtered.
        List<Long> serverIds = clusterDaoManager.nullSafeGetCluster(clusterId).getServers().stream()
                .filter(s -> zoneName == null || zoneName.equals(s.getZone().getName()))
                .map(ObServerEntity::getId).collect(Collectors.toList());
        appendObServerBindCoreSubTasks(clusterId, context, builder, null, serverIds, operationType);
    }

    /** For the given servers, limited to the zones when given. */
    public void appendObServerBindCoreSubTasks(Long clusterId, Context context, TemplateBuilder builder,
            List<String> zoneNames, List<Long> serverIds, BindCoreOperationType operationType) {
        List<CpuCoreBindEntity> bindings = cpuCoreBindDaoManager.listByClusterId(clusterId);
        if (bindings.isEmpty() || serverIds == null || serverIds.isEmpty()) {
            return;
        }
        // Server ids travel as one comma-joined string, e.g. [11, 12] becomes "11,12", which the
        // subtask splits back.
        List<String> ids = serverIds.stream().map(String::valueOf).collect(Collectors.toList());
        context.put(ObServerCpuCoreBindTask.CLUSTER_ID_KEY, String.valueOf(clusterId));
        context.put(ObServerCpuCoreBindTask.serverIdsKey(operationType), String.join(",", ids));
        // A null zone list is stored as null, which the subtask reads as no zone filter.
        context.put(ObServerCpuCoreBindTask.zonesKey(operationType), zoneNames == null ? null : String.join(",", zoneNames));
        builder.andThen(operationType == BindCoreOperationType.BIND ? new ObServerCpuCoreBindTask.Bind()
                : new ObServerCpuCoreBindTask.Unbind());
    }
}
