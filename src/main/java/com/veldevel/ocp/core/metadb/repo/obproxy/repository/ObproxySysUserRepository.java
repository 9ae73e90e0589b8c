/*
 * Repository for proxy users; the lookup returns empty when the cluster has no user with that
 * name.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxySysUserEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObproxySysUserRepository extends JpaRepository<ObproxySysUserEntity, Long> {

    Optional<ObproxySysUserEntity> findByObproxyClusterIdAndUsername(Long obproxyClusterId, String username);
}
