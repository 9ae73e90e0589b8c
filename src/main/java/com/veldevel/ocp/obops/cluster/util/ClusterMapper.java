package com.veldevel.ocp.obops.cluster.util;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;

public enum ClusterMapper {
    INSTANCE;

    /** The cluster of an overview row, without zones or tenants. */
    public Cluster overviewToCluster(ObClusterOverview overview) {
        Cluster cluster = new Cluster();
        cluster.setId(overview.getId());
        cluster.setName(overview.getName());
        cluster.setObClusterId(overview.getObClusterId());
        cluster.setType(overview.getType());
        cluster.setStatus(overview.getStatus());
        cluster.setSyncStatus(overview.getSyncStatus());
        cluster.setClusterMode(overview.getClusterMode());
        cluster.setObVersion(overview.getObVersion());
        cluster.setVpcId(overview.getVpcId());
        cluster.setCreator(overview.getCreator());
        cluster.setCreateTime(overview.getCreateTime());
        cluster.setUpdateTime(overview.getUpdateTime());
        cluster.setRootServers(ClusterModelMapper.buildRootSeverList(overview.getRootserverJson()));
        return cluster;
    }

    /** A shallow copy: the lists are shared with the cluster. */
    public ClusterInfo clusterToClusterInfo(Cluster cluster) {
        return ClusterInfo.fromCluster(cluster);
    }
}
