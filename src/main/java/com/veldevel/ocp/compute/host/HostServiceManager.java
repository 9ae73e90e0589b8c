package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;

import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Which services (ob clusters, arbitration services) have reserved which hosts.
 */
@Slf4j
@Service
public class HostServiceManager {

    @Autowired
    private HostManager hostManager;
    @Autowired
    private HostServiceRepository hostServiceRepository;

    public HostEntity nullSafeGet(Long hostId) {
        return hostManager.nullSafeGet(hostId);
    }

    public boolean isServiceOnHost(HostServiceType type, Long hostId) {
        return hostServiceRepository.existsByHostIdAndType(hostId, type);
    }

    /**
     * Records that the service holds the host; reserving again under the same type and name only
     * refreshes the version and description.
     */
    @Transactional
    public void reserveHostInternal(Long hostId, HostServiceType type, String name, String version,
            String description) {
        nullSafeGet(hostId);
        OffsetDateTime now = OffsetDateTime.now();
        HostServiceEntity entity = hostServiceRepository.findByHostIdAndTypeAndName(hostId, type, name)
                .orElseGet(() -> HostServiceEntity.builder().hostId(hostId).type(type).name(name).createTime(now).build());
        entity.setVersion(version);
        entity.setDescription(description);
        entity.setUpdateTime(now);
        hostServiceRepository.save(entity);
        log.info("host {} reserved by {} {} {}", hostId, type, name, version);
    }

    /**
     * Releases the host from the service; a reservation that is already gone is not an error.
     */
    @Transactional
    public void unReserveHost(Long hostId, HostServiceType type, String name) {
        long deleted = hostServiceRepository.deleteByHostIdAndTypeAndName(hostId, type, name);
        log.info("host {} released by {} {}, rows={}", hostId, type, name, deleted);
    }
}
