/*
 * Stores and looks up status transition records of operated objects through
 * StatusTransitionRepository. save stamps a creation time when none is set and commits on its own,
 * and findLatestTransition returns the newest record that moved one object into one status.
 */
package com.veldevel.ocp.core.operation.status;

import com.veldevel.ocp.core.metadb.repo.operation.OpsObjectType;
import com.veldevel.ocp.core.metadb.repo.operation.StatusTransitionEntity;
import com.veldevel.ocp.core.metadb.repo.operation.StatusTransitionRepository;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Status transition records of operated objects (table ops_status_transition).
 */
@Service
public class StatusTransitionService {

    @Autowired
    private StatusTransitionRepository statusTransitionRepository;

    /**
     * Saved in its own transaction: the record stays even when the caller's work rolls back.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public StatusTransitionEntity save(StatusTransitionEntity entity) {
        // A create time set by the caller is kept; only a null one is filled with the current
        // time.
        if (entity.getCreateTime() == null) {
            entity.setCreateTime(OffsetDateTime.now());
        }
        return statusTransitionRepository.save(entity);
    }

    public Optional<StatusTransitionEntity> findLatestTransition(OpsObjectType objectType, Long objectId,
            String toStatus) {
        // Ordering by id descending and taking the first row picks the matching record with the
        // highest id; the Optional is empty when the object never reached that status.
        return statusTransitionRepository.findFirstByObjectTypeAndObjectIdAndToStatusOrderByIdDesc(objectType,
                objectId, toStatus);
    }
}
