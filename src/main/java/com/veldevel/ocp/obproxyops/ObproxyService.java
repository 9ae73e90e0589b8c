package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Proxy clusters as shown with the ob clusters they serve.
 */
@Service
public class ObproxyService {

    @Autowired
    private ObproxyDaoManager obproxyDaoManager;

    /** The proxy clusters linked to the ob cluster, by id and name only. */
    public List<ObproxyCluster> listObproxyClustersWithoutObConnections(String obClusterName, Long obClusterId) {
        return obproxyDaoManager.findObproxyCluster(obClusterName, obClusterId).stream()
                .map(c -> ObproxyCluster.builder().id(c.getId()).name(c.getName()).build())
                .collect(Collectors.toList());
    }
}
