package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ObLinkRepository extends JpaRepository<ObLinkEntity, Long> {

    /**
     * Links of the ob cluster name that have a proxy cluster, with the proxy cluster loaded.
     */
    @Query("select l from ObLinkEntity l join fetch l.obproxyCluster where l.obClusterName = ?1")
    List<ObLinkEntity> findObLinkEntitiesWithObproxyByObClusterName(String obClusterName);
}
