/*
 * Stores core bindings through the repository: bind updates the row found for the server or
 * creates a new one, listByClusterId reads a cluster's rows, and unbind deletes the server's rows.
 */
package com.veldevel.ocp.service.bindcpucore.dao;

import com.veldevel.ocp.core.metadb.repo.bindcpucore.CpuCoreBindEntity;
import com.veldevel.ocp.core.metadb.repo.bindcpucore.CpuCoreBindRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CpuCoreBindDaoManagerImpl implements CpuCoreBindDaoManager {

    @Autowired
    private CpuCoreBindRepository cpuCoreBindRepository;

    @Override
    public List<CpuCoreBindEntity> listByClusterId(Long clusterId) {
        return cpuCoreBindRepository.findByClusterId(clusterId);
    }

    @Override
    public void bind(Long clusterId, String zoneName, Long serverId, String cpuCoreRange) {
        // Looking up by server id first makes a repeated bind overwrite that server's cluster,
        // zone and range rather than add a second row.
        CpuCoreBindEntity entity = cpuCoreBindRepository.findByServerId(serverId).orElseGet(CpuCoreBindEntity::new);
        entity.setClusterId(clusterId);
        entity.setZoneName(zoneName);
        entity.setServerId(serverId);
        entity.setCpuCoreRange(cpuCoreRange);
        cpuCoreBindRepository.save(entity);
    }

    @Override
    public void unbind(Long serverId) {
        cpuCoreBindRepository.deleteByServerId(serverId);
    }
}
