/*
 * Persists and queries arbitration service records through the repository, and keeps related data
 * consistent when one is removed. Status changes come in three forms: a single load-set-flush, a
 * batch over the entities found for a list of ids, and a repository compare-and-set that reports
 * affected rows. Deletion detaches the service from its clusters, removes the row, its tags and
 * its organization resource entry, then renumbers the priorities of the services left in its
 * group. The list methods pass straight through to repository finders.
 */
package com.veldevel.ocp.obops.internal.arbitration;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;

import jakarta.annotation.Resource;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class ArbitrationDaoManagerImpl implements ArbitrationDaoManager {

    @Resource
    private ArbitrationServiceRepository repository;
    @Resource
    private TagService tagService;
    @Resource
    private OrganizationResourceManager organizationResourceManager;

    @Override
    public ArbitrationServiceEntity nullSafeGet(Long id) {
        // Turns a missing row into a NotFoundException carrying the entity class and id, so
        // callers such as the status update need no presence check of their own.
        return repository.findById(id)
            .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, ArbitrationServiceEntity.class, id));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateArbitrationStatus(Long id, ArbitrationServiceStatus status) {
        ArbitrationServiceEntity entity = nullSafeGet(id);
        log.info("Begin to update arbitration service {} status to {}", id, status);
        entity.setStatus(status);
        repository.saveAndFlush(entity);
        log.info("Success to update arbitration service {} status to {}", id, status);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchUpdateArbitrationStatus(List<Long> arbIds, ArbitrationServiceStatus status) {
        // Only the entities this lookup returns get the new status; the first log prints those
        // entities while the closing log prints the requested ids.
        List<ArbitrationServiceEntity> arbList = repository.findAllByIdIn(arbIds);
        log.info("Begin to update arbitration service {} status to {}", arbList, status);
        arbList.forEach(arb -> arb.setStatus(status));
        repository.saveAllAndFlush(arbList);
        log.info("Success to update arbitration service {} status to {}", arbIds, status);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int compareAndUpdateStatus(Long id, ArbitrationServiceStatus newStatus,
        ArbitrationServiceStatus oldStatus) {
        // The row count is handed back unchanged, and the log reports success only when it is
        // above zero, so a caller can tell an update that took effect (1 or more) from one that
        // did not (0).
        int affectRows = repository.compareAndUpdateStatus(id, newStatus, oldStatus);
        log.info("Update arbitration {} status from {} to {}, success:{}", id, oldStatus, newStatus, affectRows > 0);
        return affectRows;
    }

    public ArbitrationServiceEntity save(ArbitrationServiceEntity entity) {
        return repository.saveAndFlush(entity);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteArbitrationService(Long id) {
        log.info("Begin to delete arbitration service {}", id);
        // A missing id is logged as a warning and returns without error, so deleting the same id
        // twice ends quietly the second time.
        Optional<ArbitrationServiceEntity> optional = repository.findById(id);
        if (!optional.isPresent()) {
            log.warn("Arbitration service not found:{}", id);
            return;
        }
        List<ObClusterEntity> clusters = optional.get().getClusters();
        // Clearing the link on each cluster first leaves no cluster pointing at the service that
        // is about to be removed.
        if (CollectionUtils.isNotEmpty(clusters)) {
            clusters.forEach(cluster -> cluster.setArbitrationService(null));
        }

        repository.deleteById(id);
        tagService.deleteAllByResourceIdAndType(id, TagResourceType.ARBITRATION);
        organizationResourceManager.deleteResourceForCurrentOrganization(ResourceType.ARBITRATION, id);
        // The group is read from the entity loaded before the delete, so the renumbering still
        // knows which group lost a member.
        updateArbitrationGroupPriority(optional.get().getArbitrationServiceGroup());

        log.info("Success to delete arbitration service {}", id);
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateArbitrationGroupPriority(ArbitrationServiceGroupEntity group) {
        if (group == null) {
            return;
        }
        List<ArbitrationServiceEntity> arbitrationServiceEntities = repository.findByArbitrationServiceGroup(group);
        arbitrationServiceEntities.sort(Comparator.comparing(ArbitrationServiceEntity::getPriority));

        for (int i = 0; i < arbitrationServiceEntities.size(); i++) {
            ArbitrationServiceEntity entity = arbitrationServiceEntities.get(i);
            entity.setPriority(i + 1);
        }
        repository.saveAll(arbitrationServiceEntities);
    }

    @Override
    public List<ArbitrationServiceEntity> listByHostId(Long hostId) {
        return repository.findAllByHostIdEquals(hostId);
    }

    @Override
    public List<ArbitrationServiceEntity> listByArbGroupIdIn(List<Long> arbGroupIdList) {
        return repository.findAllByArbGroupIdIn(arbGroupIdList);
    }

    @Override
    public List<ArbitrationServiceEntity> listByArbGroupId(Long arbGroupId) {
        // Wraps the single group id so both lookups share one repository query.
        return listByArbGroupIdIn(Collections.singletonList(arbGroupId));
    }

    @Override
    public List<ArbitrationServiceEntity> listByIdIn(Collection<Long> arbIdList) {
        return repository.findAllByIdIn(arbIdList);
    }

    @Override
    public List<ArbitrationServiceEntity> listAll() {
        return repository.findAll();
    }
}
