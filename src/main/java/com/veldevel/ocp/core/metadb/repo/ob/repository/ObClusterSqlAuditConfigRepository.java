package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterSqlAuditConfigEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ObClusterSqlAuditConfigRepository extends JpaRepository<ObClusterSqlAuditConfigEntity, Long> {

    Optional<ObClusterSqlAuditConfigEntity> findByClusterId(Long clusterId);

    List<ObClusterSqlAuditConfigEntity> findByExternalStorageId(Long externalStorageId);

    /**
     * Deletes the audit config of a cluster; callers pass the cluster id (the name is kept as they
     * call it).
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("delete from ObClusterSqlAuditConfigEntity c where c.clusterId = ?1")
    void deleteByServiceTypeAndServiceId(Long clusterId);
}
