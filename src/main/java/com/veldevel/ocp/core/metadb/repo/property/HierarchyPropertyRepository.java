/*
 * Repository for setting overrides kept per object, with a bulk delete by target.
 */
package com.veldevel.ocp.core.metadb.repo.property;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface HierarchyPropertyRepository extends JpaRepository<HierarchyPropertyEntity, Long> {

    /**
     * Bulk delete that returns the row count. Nothing here declares a transaction, so it must run
     * inside one held by the caller. A null targetId matches no rows, because SQL equality with
     * NULL is never true.
     */
    @Modifying
    @Query("delete from HierarchyPropertyEntity p where p.targetType = :targetType and p.targetId = :targetId")
    int deleteByTarget(@Param("targetType") String targetType, @Param("targetId") String targetId);
}
