package com.veldevel.ocp.obops.cluster.event;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import lombok.Getter;
import lombok.ToString;

/**
 * Published when a cluster's records are deleted. With retainClusterInfo the cluster row itself is
 * kept (e.g. for the config server) and only its related data goes.
 */
@Getter
@ToString
public class DeleteClusterEvent {

    @ToString.Exclude
    private final ObClusterEntity clusterEntity;
    private final Long clusterId;
    private final boolean retainClusterInfo;

    public DeleteClusterEvent(ObClusterEntity clusterEntity) {
        this(clusterEntity, false);
    }

    public DeleteClusterEvent(ObClusterEntity clusterEntity, boolean retainClusterInfo) {
        this.clusterEntity = clusterEntity;
        this.clusterId = clusterEntity.getId();
        this.retainClusterInfo = retainClusterInfo;
    }
}
