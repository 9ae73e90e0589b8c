package com.veldevel.ocp.service.bindcpucore.dao;

import com.veldevel.ocp.core.metadb.repo.bindcpucore.CpuCoreBindEntity;

import java.util.List;

/**
 * The CPU core bindings of observer processes.
 */
public interface CpuCoreBindDaoManager {

    List<CpuCoreBindEntity> listByClusterId(Long clusterId);

    /** Records the server bound to the cores (replacing its earlier binding). */
    void bind(Long clusterId, String zoneName, Long serverId, String cpuCoreRange);

    void unbind(Long serverId);
}
