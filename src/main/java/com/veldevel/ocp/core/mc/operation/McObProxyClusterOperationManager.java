/*
 * Reads mc_ob_link rows and hands them out as McObLink or McObProxyCluster models. The same rows
 * back both views: one is looked up by ob cluster name, the other by platform cluster id and proxy
 * cluster id.
 */
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.mc.operation.model.McObLink;
import com.veldevel.ocp.core.mc.operation.model.McObProxyCluster;
import com.veldevel.ocp.core.metadb.repo.mc.entity.McObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.mc.repository.McObLinkRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The multi-cluster records of proxy clusters and the ob clusters they serve (table mc_ob_link).
 */
@Component
@ConditionalOnProperty(name = "ocp.multi-cluster.enabled", havingValue = "true")
public class McObProxyClusterOperationManager {

    @Autowired
    private McObLinkRepository repository;

    public List<McObLink> listMcObLinkByObClusterName(String obClusterName) {
        // Each row becomes a McObLink by copying properties of matching name; a name with no rows
        // gives an empty list.
        return repository.findByObClusterName(obClusterName).stream().map(e -> {
            McObLink link = new McObLink();
            BeanUtils.copyProperties(e, link);
            return link;
        }).collect(Collectors.toList());
    }

    /** Null when the proxy cluster is not recorded. */
    public McObProxyCluster getMcObProxyCluster(Long ocpClusterId, Long obproxyClusterId) {
        return repository.findFirstByOcpClusterIdAndObproxyClusterId(ocpClusterId, obproxyClusterId)
                .map(McObProxyClusterOperationManager::toProxyCluster).orElse(null);
    }

    private static McObProxyCluster toProxyCluster(McObLinkEntity e) {
        // The row's obproxyClusterName becomes the model's name; the row's ob cluster fields are
        // dropped.
        return new McObProxyCluster(e.getOcpClusterId(), e.getObproxyClusterId(), e.getObproxyClusterName());
    }
}
