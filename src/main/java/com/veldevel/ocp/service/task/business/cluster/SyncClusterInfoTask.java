/*
 * Compares what the cluster reports over a system operator with the metadb records and writes back
 * only the differences. The cluster version is updated by itself when the reported one is
 * non-blank and differs. Each live, not deleted server is then matched by ip:port and gets its
 * build version and root service flag refreshed. Changed server entities are collected and written
 * in one saveAll call, so an unchanged cluster costs no server writes.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.service.task.business.server.AbstractServerTask;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Brings the metadb rows of the cluster in line with what the cluster reports: its version, and of
 * each server the build version and whether it hosts a root service. A cluster that can't be
 * reached is left as recorded.
 */
@Slf4j
public class SyncClusterInfoTask extends AbstractServerTask {

    public SyncClusterInfoTask() {
        super("Sync cluster info", 120);
    }

    @Override
    public Context run(Context context) {
        Long clusterId = ClusterTaskUtils.clusterId(context);
        ObClusterEntity cluster = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        String version;
        List<ObServer> live;
        // Both calls sit in one try, so if either fails nothing is written, not even a version
        // already read.
        try {
            ClusterOperator operator = Beans.systemObOperatorFactory().createClusterOperator(clusterId);
            version = operator.getObVersion();
            live = operator.listServers();
        } catch (RuntimeException e) {
            log.warn("cluster {} not reachable, its info stays as recorded: {}", cluster.getName(), e.getMessage());
            return context;
        }
        // A blank reported version never overwrites the recorded one.
        if (StringUtils.isNotBlank(version) && !version.equals(cluster.getObVersion())) {
            log.info("cluster {} version {} -> {}", cluster.getName(), cluster.getObVersion(), version);
            Beans.clusterDaoManager().updateClusterVersion(clusterId, version);
        }
        Map<String, ObServer> byAddress = live.stream()
                .collect(Collectors.toMap(s -> s.getSvrIp() + ":" + s.getSvrPort(), Function.identity(), (a, b) -> a));
        List<ObServerEntity> changed = new ArrayList<>();
        for (ObServerEntity server : cluster.getServers()) {
            ObServer obServer = byAddress.get(server.getIp() + ":" + server.getPort());
            // Servers the cluster doesn't report, and deleted rows, are left untouched.
            if (obServer == null || !server.isNotDeleted()) {
                continue;
            }
            // A blank reported build keeps the recorded version, so it never counts as a change;
            // otherwise the full version parsed by ObVersion is stored.
            String build = StringUtils.isBlank(obServer.getBuildVersion()) ? server.getVersion()
                    : new ObVersion(obServer.getBuildVersion()).getFullVersion();
            // A null root service flag from the cluster counts as false.
            boolean rootService = Boolean.TRUE.equals(obServer.getWithRootserver());
            if (!Objects.equals(build, server.getVersion()) || !Objects.equals(rootService, server.getWithRootserver())) {
                server.setVersion(build);
                server.setWithRootserver(rootService);
                changed.add(server);
            }
        }
        if (!changed.isEmpty()) {
            Beans.clusterDaoManager().saveAll(changed);
        }
        log.info("synced cluster {}: version {}, {} servers changed", cluster.getName(), version, changed.size());
        return context;
    }
}
