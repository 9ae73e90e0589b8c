package com.veldevel.ocp.obops.cluster.util;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.obops.common.model.Server;

public enum ServerMapper {
    INSTANCE;

    /** The row of a server; cluster and zone are left for the caller to set. */
    public ObServerEntity serverToEntity(Server server) {
        ObServerEntity entity = new ObServerEntity();
        entity.setId(server.getId());
        entity.setIp(server.getIp());
        entity.setPort(server.getPort());
        entity.setSqlPort(server.getSqlPort());
        entity.setHostId(server.getHostId());
        entity.setStatus(server.getStatus());
        entity.setWithRootserver(server.getWithRootserver());
        entity.setVersion(server.getVersion());
        return entity;
    }
}
