/*
 * Runs as a subtask that reads its cluster id, comma-joined server ids and optional zone filter
 * from the context, under keys built from the operation type, then binds or unbinds each listed
 * server in the binding store. Binding gives each server the first non-empty core range already
 * recorded for the cluster. Unbinding deletes the server's row. The Bind and Unbind subclasses
 * only fix the operation type, and rollback and cancel do nothing.
 */
package com.veldevel.ocp.service.bindcpucore.task;

import com.veldevel.ocp.core.metadb.repo.bindcpucore.CpuCoreBindEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreOperationType;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Binds the observers in the context to the cores of the cluster's binding, or unbinds them.
 */
@Slf4j
public abstract class ObServerCpuCoreBindTask implements Subtask {

    public static final String CLUSTER_ID_KEY = "cpu_core_bind_cluster_id";

    private final BindCoreOperationType operationType;

    protected ObServerCpuCoreBindTask(BindCoreOperationType operationType) {
        this.operationType = operationType;
    }

    /**
     * Yields "cpu_core_bind_server_ids" for BIND and "cpu_core_unbind_server_ids" for UNBIND, so
     * the two operations keep separate lists in one context.
     */
    public static String serverIdsKey(BindCoreOperationType type) {
        return "cpu_core_" + type.name().toLowerCase() + "_server_ids";
    }

    public static String zonesKey(BindCoreOperationType type) {
        return "cpu_core_" + type.name().toLowerCase() + "_zones";
    }

    @Override
    public String getName() {
        return operationType == BindCoreOperationType.BIND ? "Bind observer cpu cores" : "Unbind observer cpu cores";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        // Throws if the cluster id key is absent, because Long.valueOf rejects null.
        Long clusterId = Long.valueOf(context.get(CLUSTER_ID_KEY));
        String zones = context.get(zonesKey(operationType));
        List<String> zoneNames = zones == null ? null : Arrays.asList(StringUtils.split(zones, ','));
        CpuCoreBindDaoManager daoManager = BeanUtils.getBean(CpuCoreBindDaoManager.class);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // Takes the range from the first binding row that has one; with no such row cpuCoreRange
        // is null, and bind stores null.
        String cpuCoreRange = daoManager.listByClusterId(clusterId).stream().map(CpuCoreBindEntity::getCpuCoreRange)
                .filter(StringUtils::isNotEmpty).findFirst().orElse(null);
        // A missing id list becomes an empty string, which split turns into no ids, so the loop
        // does nothing.
        for (String id : StringUtils.split(StringUtils.defaultString(context.get(serverIdsKey(operationType))), ',')) {
            Long serverId = Long.valueOf(id);
            if (operationType == BindCoreOperationType.UNBIND) {
                // Unbind looks up the server only when a zone filter is set; without one it
                // deletes the row with no server lookup.
                if (zoneNames != null
                        && !zoneNames.contains(clusterDaoManager.nullSafeGetServer(serverId).getZone().getName())) {
                    continue;
                }
                daoManager.unbind(serverId);
                log.info("unbound cpu cores of server {}", serverId);
                continue;
            }
            ObServerEntity server = clusterDaoManager.nullSafeGetServer(serverId);
            if (zoneNames == null || zoneNames.contains(server.getZone().getName())) {
                daoManager.bind(clusterId, server.getZone().getName(), serverId, cpuCoreRange);
                log.info("bound server {} to cpu cores {}", serverId, cpuCoreRange);
            }
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {
    }

    public static class Bind extends ObServerCpuCoreBindTask {
        public Bind() {
            super(BindCoreOperationType.BIND);
        }
    }

    public static class Unbind extends ObServerCpuCoreBindTask {
        public Unbind() {
            super(BindCoreOperationType.UNBIND);
        }
    }
}
