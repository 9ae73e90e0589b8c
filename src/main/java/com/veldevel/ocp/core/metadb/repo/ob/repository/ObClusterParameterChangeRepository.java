/*
 * Spring Data repository for ObClusterParameterChangeEntity; its only added call deletes every row
 * of a cluster id inside a transaction.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterParameterChangeEntity;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ObClusterParameterChangeRepository extends JpaRepository<ObClusterParameterChangeEntity, Long> {

    @Transactional
    void deleteAllByClusterId(Long clusterId);
}
