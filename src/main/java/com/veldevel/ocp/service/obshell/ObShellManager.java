package com.veldevel.ocp.service.obshell;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.info.EditionParser;
import com.veldevel.ocp.core.info.OcpBuildInfo;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tells whether the obshell agents beside the observers of a cluster are managed with it: only
 * when the platform manages every server the cluster has (obshell forms one cluster of all of
 * them), and, for obshell start and stop steps, only for community edition deployments.
 */
@Slf4j
@Component
public class ObShellManager {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Autowired
    private OcpBuildInfo ocpBuildInfo;

    public boolean isCEWithAllServersIncluded(Long clusterId) {
        return EditionParser.CE.equalsIgnoreCase(ocpBuildInfo.getEdition()) && allServersIncluded(clusterId);
    }

    public boolean isStandaloneWithAllServersIncluded(Long clusterId, ClusterMode clusterMode) {
        return clusterMode == ClusterMode.STANDALONE && allServersIncluded(clusterId);
    }

    /** Whether every server the cluster reports is one of its servers in the metadb; false when it can't be asked. */
    private boolean allServersIncluded(Long clusterId) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        Set<String> managed = cluster.getServers().stream().map(s -> s.getIp() + ":" + s.getPort())
                .collect(Collectors.toSet());
        try {
            return !managed.isEmpty() && systemObOperatorFactory.createClusterOperator(clusterId).listServers().stream()
                    .allMatch(s -> managed.contains(s.getSvrIp() + ":" + s.getSvrPort()));
        } catch (RuntimeException e) {
            log.warn("failed to list servers of cluster {}: {}", cluster.getName(), e.getMessage());
            return false;
        }
    }
}
