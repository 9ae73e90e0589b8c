package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.common.lang.function.Safety;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Proxy clusters of other platform clusters (multi-cluster mode).
 */
@Slf4j
@Service
public class McObProxyAdapter {

    /**
     * The proxy clusters that other platform clusters link to the ob cluster; one whose platform
     * cluster can't be reached is left out.
     */
    public List<ObproxyClusterEntity> findRemoteObProxyClusterEntities(String obClusterName) {
        Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
        return OcpMultiClusterOperationManagers.getMcObProxyClusterOperationManagerPreferLeader()
                .listMcObLinkByObClusterName(obClusterName).stream()
                .filter(link -> !currentOcpClusterId.equals(link.getOcpClusterId()))
                .map(link -> Safety.safeExecute(() -> OcpMultiClusterOperationManagers
                        .getObproxyDaoManager(link.getOcpClusterId()).nullSafeGetCluster(link.getObproxyClusterId())))
                .filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toList());
    }
}
