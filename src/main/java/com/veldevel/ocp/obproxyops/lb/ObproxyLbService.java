package com.veldevel.ocp.obproxyops.lb;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyAddressAndPortWrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Where clients reach a proxy cluster. No load balancer is recorded for a cluster, so each proxy
 * server's own sql address is offered.
 */
@Service
public class ObproxyLbService {

    public List<ObproxyAddressAndPortWrapper> findLBAddressAndPort(ObproxyClusterEntity cluster) {
        if (cluster.getServers() == null) {
            return new ArrayList<>();
        }
        return cluster.getServers().stream()
                .sorted(Comparator.comparing(ObproxyServerEntity::getIp).thenComparing(ObproxyServerEntity::getSqlPort))
                .map(s -> new ObproxyAddressAndPortWrapper(s.getIp(), s.getSqlPort()))
                .collect(Collectors.toList());
    }
}
