/*
 * Repository for status transitions. Its lookup returns the row with the highest id that moved the
 * given object into the given status, or empty when there is none.
 */
package com.veldevel.ocp.core.metadb.repo.operation;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StatusTransitionRepository extends JpaRepository<StatusTransitionEntity, Long> {

    Optional<StatusTransitionEntity> findFirstByObjectTypeAndObjectIdAndToStatusOrderByIdDesc(
            OpsObjectType objectType, Long objectId, String toStatus);
}
