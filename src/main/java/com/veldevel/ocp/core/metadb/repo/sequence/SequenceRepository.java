/*
 * Repository for named sequences, offering a locking read and a conditional update.
 */
package com.veldevel.ocp.core.metadb.repo.sequence;

import jakarta.persistence.LockModeType;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SequenceRepository extends JpaRepository<SequenceEntity, Long> {

    /**
     * Takes a pessimistic write lock, so the row stays locked until the surrounding transaction
     * ends; callers must therefore run inside a transaction.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    Optional<SequenceEntity> findByName(String name);

    /**
     * Sets nextValue only while it still equals oldValue. With oldValue 5 and newValue 6, the call
     * returns 1 if the row holds 5 and 0 otherwise.
     */
    @Modifying
    @Query("update SequenceEntity s set s.nextValue = :newValue where s.name = :name and s.nextValue = :oldValue")
    int compareAndSet(@Param("name") String name, @Param("oldValue") Long oldValue,
            @Param("newValue") Long newValue);
}
