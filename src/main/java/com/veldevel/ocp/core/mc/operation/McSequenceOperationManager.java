package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.service.common.SequenceService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Named sequences shared by the platform clusters, kept with the other sequences of the metadb.
 */
@Component
@ConditionalOnProperty(name = "ocp.multi-cluster.enabled", havingValue = "true")
public class McSequenceOperationManager {

    @Autowired
    private SequenceService sequenceService;

    /** Hands out the next value and moves the sequence on by one. */
    public long getSequence(String key) {
        return sequenceService.nextVal(key);
    }

    /** Moves the sequence to newNext only if it still stands at expectedNext; returns whether it did. */
    public boolean updateSequence(String key, long expectedNext, long newNext) {
        return sequenceService.setNextVal(key, expectedNext, newNext);
    }
}
