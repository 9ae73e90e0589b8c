/*
 * Offers lookups by id, host, group or id set, status writes single and batched, and deletion for
 * arbitration service entities.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;

import java.util.Collection;
import java.util.List;

/**
 * Reads and writes the arbitration service rows of the metadb.
 */
public interface ArbitrationDaoManager {

    /**
     * Named like ClusterDaoManager's nullSafe lookups and, like them, returns the entity itself
     * rather than an Optional.
     */
    ArbitrationServiceEntity nullSafeGet(Long id);

    void updateArbitrationStatus(Long id, ArbitrationServiceStatus status);

    void batchUpdateArbitrationStatus(List<Long> arbIds, ArbitrationServiceStatus status);

    /**
     * Returns an int count instead of void, unlike updateArbitrationStatus, and takes the new
     * status before the expected old one.
     */
    int compareAndUpdateStatus(Long id, ArbitrationServiceStatus newStatus, ArbitrationServiceStatus oldStatus);

    void deleteArbitrationService(Long id);

    List<ArbitrationServiceEntity> listByHostId(Long hostId);

    /**
     * Takes a list of group ids, where listByArbGroupId takes one.
     */
    List<ArbitrationServiceEntity> listByArbGroupIdIn(List<Long> arbGroupIdList);

    List<ArbitrationServiceEntity> listByArbGroupId(Long arbGroupId);

    List<ArbitrationServiceEntity> listByIdIn(Collection<Long> arbIdList);

    List<ArbitrationServiceEntity> listAll();
}
