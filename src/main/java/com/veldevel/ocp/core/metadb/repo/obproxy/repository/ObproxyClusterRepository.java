/*
 * Repository for proxy clusters that offers only the inherited CRUD and paging methods.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObproxyClusterRepository extends JpaRepository<ObproxyClusterEntity, Long> {
}
