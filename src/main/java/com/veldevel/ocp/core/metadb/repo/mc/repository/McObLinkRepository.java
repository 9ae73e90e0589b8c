/*
 * Spring Data repository for McObLinkEntity, finding links by ob cluster name or, taking the first
 * match, by platform and proxy cluster ids.
 */
package com.veldevel.ocp.core.metadb.repo.mc.repository;

import com.veldevel.ocp.core.metadb.repo.mc.entity.McObLinkEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface McObLinkRepository extends JpaRepository<McObLinkEntity, Long> {

    List<McObLinkEntity> findByObClusterName(String obClusterName);

    Optional<McObLinkEntity> findFirstByOcpClusterIdAndObproxyClusterId(Long ocpClusterId, Long obproxyClusterId);
}
