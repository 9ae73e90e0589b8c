package com.veldevel.ocp.core.configurl.event;

import java.util.Collections;
import java.util.List;

import lombok.Value;

/**
 * The cached runtime information of these clusters is stale (e.g. after a role change).
 */
@Value
public class RefreshClusterCacheEvent {

    List<String> clusterNames;

    public RefreshClusterCacheEvent(String clusterName) {
        this.clusterNames = Collections.singletonList(clusterName);
    }

    public RefreshClusterCacheEvent(List<String> clusterNames) {
        this.clusterNames = clusterNames;
    }
}
