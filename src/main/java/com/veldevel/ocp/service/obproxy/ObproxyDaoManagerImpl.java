/*
 * Reads proxy clusters from the metadb: one by id, failing when absent, or those linked to an ob
 * cluster by name, narrowed by the ob cluster id.
 */
package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObLinkRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObproxyDaoManagerImpl implements ObproxyDaoManager {

    /**
     * Lookups by proxy cluster id.
     */
    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;
    /**
     * Links between ob clusters and proxy clusters, looked up by ob cluster name.
     */
    @Autowired
    private ObLinkRepository obLinkRepository;

    @Override
    public ObproxyClusterEntity nullSafeGetCluster(Long obproxyClusterId) {
        // Throws NotFoundException with COMMON_NOT_FOUND, naming "obproxy cluster" and the id.
        return obproxyClusterRepository.findById(obproxyClusterId).orElseThrow(() -> new NotFoundException(
                ErrorCodes.COMMON_NOT_FOUND, "obproxy cluster", obproxyClusterId));
    }

    @Override
    public List<ObproxyClusterEntity> findObproxyCluster(String obClusterName, Long obClusterId) {
        // A link is kept when no id is asked for, when the link records none, or when the ids are
        // equal. With obClusterId 10, links with 10, null and 11 keep the first two. distinct
        // drops a proxy cluster reached through more than one link.
        return obLinkRepository.findObLinkEntitiesWithObproxyByObClusterName(obClusterName).stream()
                .filter(link -> obClusterId == null || link.getObClusterId() == null
                        || Objects.equals(obClusterId, link.getObClusterId()))
                .map(ObLinkEntity::getObproxyCluster)
                .distinct()
                .collect(Collectors.toList());
    }
}
