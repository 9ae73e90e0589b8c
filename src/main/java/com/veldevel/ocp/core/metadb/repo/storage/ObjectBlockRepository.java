/*
 * Repository over the content blocks of stored objects.
 */
package com.veldevel.ocp.core.metadb.repo.storage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ObjectBlockRepository extends JpaRepository<ObjectBlockEntity, Long> {

    /**
     * Returns only block ids, in seq order, so callers can load each block's data one at a time.
     * The list is empty when the object has no blocks.
     */
    @Query("select b.id from ObjectBlockEntity b where b.objectId = :objectId order by b.seq")
    List<Long> findIdsByObjectIdOrderBySeq(@Param("objectId") Long objectId);

    /**
     * Bulk delete of every block of one object, returning how many were removed.
     */
    @Transactional
    @Modifying
    @Query("delete from ObjectBlockEntity b where b.objectId = :objectId")
    int deleteByObjectId(@Param("objectId") Long objectId);
}
