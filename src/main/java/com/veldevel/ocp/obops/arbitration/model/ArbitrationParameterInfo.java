package com.veldevel.ocp.obops.arbitration.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObParameterType;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationParameterEntity;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A startup parameter an arbitration service accepts, from the version it was introduced in.
 */
@Data
@NoArgsConstructor
public class ArbitrationParameterInfo {

    private String name;
    private String version;
    private ObParameterType type;
    private String description;

    public ArbitrationParameterInfo(ArbitrationParameterEntity entity) {
        this.name = entity.getName();
        this.version = entity.getVersion();
        this.type = entity.getType();
    }
}
