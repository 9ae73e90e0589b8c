package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface HostServiceRepository extends JpaRepository<HostServiceEntity, Long> {

    Optional<HostServiceEntity> findByHostIdAndTypeAndName(Long hostId, HostServiceType type, String name);

    boolean existsByHostIdAndType(Long hostId, HostServiceType type);

    List<HostServiceEntity> findAllByHostId(Long hostId);

    @Transactional
    long deleteByHostIdAndTypeAndName(Long hostId, HostServiceType type, String name);
}
