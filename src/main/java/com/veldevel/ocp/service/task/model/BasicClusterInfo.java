/*
 * Lightweight copy of a cluster's id, name, ob cluster id and ob version, taken from an
 * ObClusterEntity.
 */
package com.veldevel.ocp.service.task.model;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BasicClusterInfo {

    private Long id;
    private String name;
    private Long obClusterId;
    private String obVersion;

    public static BasicClusterInfo from(ObClusterEntity cluster) {
        // The arguments follow field declaration order, which the Lombok all-args constructor
        // uses.
        return new BasicClusterInfo(cluster.getId(), cluster.getName(), cluster.getObClusterId(),
                cluster.getObVersion());
    }
}
