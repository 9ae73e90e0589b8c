/*
 * Reads and writes the tenant rows of the metadb through two Spring Data repositories, one for
 * tenants and one for their connection strings. Lookups come in pairs: the nullSafe forms turn an
 * empty Optional into a NotFoundException, and the others hand the Optional back. Standby
 * relations are walked in memory. findRootPrimaryTenant climbs the primary links to the top, and
 * listAllTenantsInSameStandbyRelation goes back down from there breadth first; the service name
 * conflict check builds on that walk. Most update methods make one delegating repository call, and
 * the batch forms skip the call on an empty id list.
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ZoneDeployMode;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantConnectionStringEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantConnectionStringRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.obops.common.param.QueryTenantParam;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class TenantDaoManagerImpl implements TenantDaoManager {

    private static final String SYS_TENANT_NAME = "sys";

    @Autowired
    private ObTenantRepository obTenantRepository;

    @Autowired
    private ObTenantConnectionStringRepository connectionStringRepository;

    @Override
    public ObTenantEntity nullSafeGetTenant(Long tenantId) {
        // The NotFoundException carries the bare tenant id. The two cluster-scoped forms below
        // report "clusterId:name" or "clusterId:obTenantId" under the common not-found code, for
        // example "3:sys".
        return obTenantRepository.findById(tenantId)
            .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_TENANT_ID_NOT_FOUND, tenantId));
    }

    @Override
    public ObTenantEntity nullSafeGetTenant(Long clusterId, String tenantName) {
        return obTenantRepository.findByObCluster_IdAndName(clusterId, tenantName)
            .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, ObTenantEntity.class,
                clusterId + ":" + tenantName));
    }

    @Override
    public ObTenantEntity nullSafeGetTenant(Long clusterId, Long obTenantId) {
        // Reuses getTenant, so this form and the Optional form match on the same pair of cluster
        // id and OB tenant id.
        return getTenant(clusterId, obTenantId)
            .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, ObTenantEntity.class,
                clusterId + ":" + obTenantId));
    }

    @Override
    public Optional<ObTenantEntity> getTenant(Long tenantId) {
        return obTenantRepository.findById(tenantId);
    }

    @Override
    public Optional<ObTenantEntity> getTenant(Long clusterId, Long obTenantId) {
        return obTenantRepository.findByObCluster_IdAndObTenantId(clusterId, obTenantId);
    }

    @Override
    public ObTenantEntity getSysTenant(Long clusterId) {
        // Throws NotFoundException instead of returning empty when the metadb has no tenant named
        // sys in the cluster.
        return nullSafeGetTenant(clusterId, SYS_TENANT_NAME);
    }

    @Override
    public Optional<ObTenantEntity> findRootPrimaryTenant(Long tenantId) {
        Optional<ObTenantEntity> tenant = obTenantRepository.findById(tenantId);
        // An unknown id gives an empty result, not an exception.
        if (tenant.isEmpty()) {
            return tenant;
        }
        ObTenantEntity root = tenant.get();
        // The loop adds the current id before stepping up. A chain A to B to A therefore stops
        // back at A: A is added, B is added, then adding A fails and A is returned. A tenant with
        // no primary is its own root.
        Set<Long> seen = new HashSet<>();
        // the seen set stops at a broken (cyclic) chain instead of looping
        while (root.getPrimaryTenant() != null && seen.add(root.getId())) {
            root = root.getPrimaryTenant();
        }
        return Optional.of(root);
    }

    @Override
    public boolean isTenantNotExist(Long clusterId, String tenantName) {
        return !obTenantRepository.existsByObCluster_IdAndName(clusterId, tenantName);
    }

    @Override
    public List<ObTenantEntity> listTenant(Long clusterId) {
        return obTenantRepository.findByObCluster_Id(clusterId);
    }

    @Override
    public List<ObTenantEntity> listTenants(Collection<Long> tenantIds) {
        // A null or empty id collection returns a new empty list without querying.
        return CollectionUtils.isEmpty(tenantIds) ? new ArrayList<>() : obTenantRepository.findByIdIn(tenantIds);
    }

    @Override
    public List<ObTenantEntity> listAllTenant() {
        return obTenantRepository.findAll();
    }

    @Override
    public List<ObTenantEntity> listStandbyTenants(Long primaryTenantId) {
        return obTenantRepository.findByPrimaryTenant_Id(primaryTenantId);
    }

    @Override
    public int countStandbyTenant(Long primaryTenantId) {
        return obTenantRepository.countByPrimaryTenant_Id(primaryTenantId);
    }

    @Override
    public List<ObTenantEntity> listAllTenantsInSameStandbyRelation(Long tenantId) {
        // The walk starts from the root, so a call on any member, even a standby of a standby,
        // yields the same set of tenants.
        Optional<ObTenantEntity> root = findRootPrimaryTenant(tenantId);
        if (root.isEmpty()) {
            return new ArrayList<>();
        }
        List<ObTenantEntity> result = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        // Breadth-first walk: each polled tenant queues its direct standbys, looked up by its id
        // as primary. With root P, standbys S1 and S2, and S3 standing by S1, the result is P, S1,
        // S2, S3 in that order.
        Deque<ObTenantEntity> queue = new ArrayDeque<>(Collections.singletonList(root.get()));
        while (!queue.isEmpty()) {
            ObTenantEntity tenant = queue.poll();
            // The seen check keeps a tenant reached twice from being listed or expanded again,
            // which also ends the walk on a cycle.
            if (seen.add(tenant.getId())) {
                result.add(tenant);
                queue.addAll(obTenantRepository.findByPrimaryTenant_Id(tenant.getId()));
            }
        }
        return result;
    }

    @Override
    public List<ObTenantEntity> listByServiceName(String serviceName) {
        return obTenantRepository.findByServiceName(serviceName);
    }

    @Override
    public List<ObTenantEntity> listServiceNameConflictTenants(Long tenantId, String serviceName) {
        // A null or empty service name never conflicts, so analyzeTenantServiceNameStatus reports
        // VALID for it.
        if (StringUtils.isEmpty(serviceName)) {
            return new ArrayList<>();
        }
        Set<Long> relation = listAllTenantsInSameStandbyRelation(tenantId).stream()
            .map(ObTenantEntity::getId).collect(Collectors.toSet());
        // Adding the id covers a tenant that findRootPrimaryTenant did not find, where the
        // relation comes back empty. Either way the tenant is never reported as a conflict with
        // itself.
        relation.add(tenantId);
        // Only tenants that hold the name with a valid status and stand outside the relation
        // count, so a primary and its standbys may share one name.
        return obTenantRepository.findByServiceName(serviceName).stream()
            .filter(t -> t.hasValidServiceName() && !relation.contains(t.getId()))
            .collect(Collectors.toList());
    }

    /**
     * VALID unless another tenant outside the standby relation already holds the name with a
     * valid status.
     */
    @Override
    public ServiceNameStatus analyzeTenantServiceNameStatus(ObTenantEntity tenant, String serviceName) {
        return listServiceNameConflictTenants(tenant.getId(), serviceName).isEmpty()
            ? ServiceNameStatus.VALID : ServiceNameStatus.DISABLED;
    }

    @Override
    public List<ObTenantOverview> listAllTenantOverview() {
        return obTenantRepository.findAllOverviews();
    }

    @Override
    public List<ObTenantOverview> listTenantOverviewByClusterId(Long clusterId) {
        return obTenantRepository.findOverviewsByClusterId(clusterId);
    }

    @Override
    public List<ObTenantOverview> findByIds(List<Long> tenantIds) {
        // The same empty-input guard as listTenants, here for overview rows.
        return CollectionUtils.isEmpty(tenantIds) ? new ArrayList<>()
            : obTenantRepository.findOverviewsByIdIn(tenantIds);
    }

    @Override
    public Page<ObTenantEntity> queryTenant(QueryTenantParam param, Pageable pageable) {
        Set<Long> ids = param.getTenantIdSet();
        // A null or empty id set yields an empty page with total 0 instead of an unfiltered query.
        // The cluster id is passed on only when ids are present.
        if (CollectionUtils.isEmpty(ids)) {
            return new PageImpl<>(new ArrayList<>(), pageable, 0);
        }
        return obTenantRepository.query(param.getClusterId(), ids, pageable);
    }

    @Override
    public List<ObTenantConnectionStringEntity> listObTenantConnectionStringByTenantId(Long tenantId) {
        return connectionStringRepository.findByTenantId(tenantId);
    }

    @Override
    public ObTenantEntity saveTenant(ObTenantEntity entity) {
        // saveAndFlush writes the row at once, so database errors surface in this call rather than
        // at commit.
        return obTenantRepository.saveAndFlush(entity);
    }

    /**
     * Runs in a transaction, joined if one is already open, that rolls back on checked exceptions
     * as well as unchecked ones. Only the tenant row is deleted, by id; the log keeps its name and
     * id.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteTenant(ObTenantEntity entity) {
        log.info("delete tenant {} ({}) from metadb", entity.getName(), entity.getId());
        obTenantRepository.deleteById(entity.getId());
    }

    @Override
    public void updateStatus(Long tenantId, TenantStatus status) {
        // Wraps the id in a one-element list, so the single and batch forms share one repository
        // update.
        obTenantRepository.updateStatus(Collections.singletonList(tenantId), status);
    }

    @Override
    public void batchUpdateTenantStatus(List<Long> tenantIds, TenantStatus status) {
        // A null or empty list makes no repository call.
        if (CollectionUtils.isNotEmpty(tenantIds)) {
            obTenantRepository.updateStatus(tenantIds, status);
        }
    }

    @Override
    public void updateRole(Long tenantId, TenantRole role) {
        obTenantRepository.updateRole(tenantId, role);
    }

    @Override
    public void updatePrimaryTenant(Long tenantId, ObTenantEntity primaryTenant) {
        // A null primary clears the link, leaving the tenant with no primary.
        obTenantRepository.updatePrimaryTenantId(tenantId, primaryTenant == null ? null : primaryTenant.getId());
    }

    @Override
    public void batchUpdatePrimaryTenant(Long oldPrimaryTenantId, Long newPrimaryTenantId) {
        // Passes both ids to one repository update that replaces the old primary id with the new
        // one.
        obTenantRepository.replacePrimaryTenantId(oldPrimaryTenantId, newPrimaryTenantId);
    }

    @Override
    public void updateLogTransportMode(Long tenantId, LogTransportMode logTransportMode) {
        obTenantRepository.updateLogTransportMode(tenantId, logTransportMode);
    }

    @Override
    public void updateServiceName(Long tenantId, String serviceName, ServiceNameStatus status) {
        obTenantRepository.updateServiceName(tenantId, serviceName, status);
    }

    @Override
    public void updateArbitrationStatus(Long tenantId, TenantArbitrationStatus status) {
        obTenantRepository.updateArbitrationStatus(Collections.singletonList(tenantId), status);
    }

    @Override
    public void updateArbitrationStatus(List<Long> tenantIds, TenantArbitrationStatus status) {
        // The same empty-list guard as batchUpdateTenantStatus.
        if (CollectionUtils.isNotEmpty(tenantIds)) {
            obTenantRepository.updateArbitrationStatus(tenantIds, status);
        }
    }

    @Override
    public void updateLockStatus(Long tenantId, Boolean locked) {
        obTenantRepository.updateLocked(tenantId, locked);
    }

    @Override
    public void updateReadonlyStatus(Long tenantId, Boolean readonly) {
        obTenantRepository.updateReadonly(tenantId, readonly);
    }

    @Override
    public void updatePrimaryZone(Long tenantId, String primaryZone) {
        obTenantRepository.updatePrimaryZone(tenantId, primaryZone);
    }

    @Override
    public void updateZoneList(Long tenantId, String zoneList) {
        obTenantRepository.updateZoneList(tenantId, zoneList);
    }

    @Override
    public void updateLocality(Long tenantId, String locality) {
        obTenantRepository.updateLocality(tenantId, locality);
    }

    @Override
    public void updateDescription(Long tenantId, String description) {
        obTenantRepository.updateDescription(tenantId, description);
    }

    @Override
    public void updateTenantZoneDeployMode(Long tenantId, ZoneDeployMode zoneDeployMode) {
        obTenantRepository.updateZoneDeployMode(tenantId, zoneDeployMode);
    }
}
