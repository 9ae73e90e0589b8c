package com.veldevel.ocp.core.property;

import com.veldevel.ocp.core.metadb.repo.property.HierarchyPropertyRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Settings overridden per object type and per object (table hierarchy_property).
 */
@Service
public class HierarchyPropertyThreeLevelService {

    @Autowired
    private HierarchyPropertyRepository hierarchyPropertyRepository;

    /**
     * Removes every row stored for exactly this target; returns the number of rows removed.
     */
    @Transactional(rollbackFor = Exception.class)
    public int deleteHierarchyPropertiesForTarget(String targetType, String targetId) {
        return hierarchyPropertyRepository.deleteByTarget(targetType, targetId);
    }
}
