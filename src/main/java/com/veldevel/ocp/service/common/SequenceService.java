package com.veldevel.ocp.service.common;

import com.veldevel.ocp.core.metadb.repo.sequence.SequenceEntity;
import com.veldevel.ocp.core.metadb.repo.sequence.SequenceRepository;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Named sequences in the metadb (table ocp_sequence), starting at 1. Each change commits on its
 * own, so a value handed out is never handed out again.
 */
@Slf4j
@Service
public class SequenceService {

    @Autowired
    private SequenceRepository sequenceRepository;

    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public synchronized Long nextVal(String name) {
        SequenceEntity sequence = sequenceRepository.findByName(name).orElseGet(() -> {
            SequenceEntity created = new SequenceEntity();
            created.setName(name);
            created.setNextValue(1L);
            return created;
        });
        long value = sequence.getNextValue();
        sequence.setNextValue(value + 1);
        sequenceRepository.save(sequence);
        return value;
    }

    /**
     * Moves the sequence to newNextValue only if it still stands at oldNextValue; returns whether
     * it did.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public synchronized boolean setNextVal(String name, Long oldNextValue, Long newNextValue) {
        boolean updated = sequenceRepository.compareAndSet(name, oldNextValue, newNextValue) > 0;
        log.info("set next value of sequence {} from {} to {}: {}", name, oldNextValue, newNextValue, updated);
        return updated;
    }
}
