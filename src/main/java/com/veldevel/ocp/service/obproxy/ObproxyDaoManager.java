package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;

import java.util.List;

/**
 * Proxy clusters in the metadb.
 */
public interface ObproxyDaoManager {

    /** Throws not-found when there is no such proxy cluster. */
    ObproxyClusterEntity nullSafeGetCluster(Long obproxyClusterId);

    /** The proxy clusters linked to the ob cluster; obClusterId null matches every link of the name. */
    List<ObproxyClusterEntity> findObproxyCluster(String obClusterName, Long obClusterId);
}
