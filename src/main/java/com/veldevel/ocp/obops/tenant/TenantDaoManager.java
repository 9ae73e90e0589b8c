/*
 * Declares metadb tenant access: single lookups by metadb id or by cluster plus name or
 * obTenantId, listings by cluster, id set, primary or service name, overview projections, a Spring
 * Data paged query, and one update method per tenant column, several also in batch form. The
 * relation queries follow the primary/standby links that updatePrimaryTenant and
 * batchUpdatePrimaryTenant write.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ZoneDeployMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantConnectionStringEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.obops.common.param.QueryTenantParam;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Reads and writes the tenant rows of the metadb. The nullSafe lookups throw NotFoundException.
 */
public interface TenantDaoManager {

    /**
     * Returns the entity itself rather than an Optional; getTenant(Long) is the form for callers
     * that handle absence.
     */
    ObTenantEntity nullSafeGetTenant(Long tenantId);

    ObTenantEntity nullSafeGetTenant(Long clusterId, String tenantName);

    /**
     * Keyed by the cluster together with obTenantId, not by the metadb id that the single-argument
     * overload takes.
     */
    ObTenantEntity nullSafeGetTenant(Long clusterId, Long obTenantId);

    Optional<ObTenantEntity> getTenant(Long tenantId);

    Optional<ObTenantEntity> getTenant(Long clusterId, Long obTenantId);

    ObTenantEntity getSysTenant(Long clusterId);

    /**
     * The top of the primary chain above the tenant (the tenant itself when it has no primary);
     * empty for an unknown id.
     */
    Optional<ObTenantEntity> findRootPrimaryTenant(Long tenantId);

    /**
     * Negated check: true means no tenant of that name is recorded for the cluster.
     */
    boolean isTenantNotExist(Long clusterId, String tenantName);

    List<ObTenantEntity> listTenant(Long clusterId);

    List<ObTenantEntity> listTenants(Collection<Long> tenantIds);

    List<ObTenantEntity> listAllTenant();

    List<ObTenantEntity> listStandbyTenants(Long primaryTenantId);

    int countStandbyTenant(Long primaryTenantId);

    /**
     * Every tenant of the primary/standby tree the tenant belongs to, the root included.
     */
    List<ObTenantEntity> listAllTenantsInSameStandbyRelation(Long tenantId);

    List<ObTenantEntity> listByServiceName(String serviceName);

    /**
     * Tenants with the same valid service name outside the tenant's standby relation.
     */
    List<ObTenantEntity> listServiceNameConflictTenants(Long tenantId, String serviceName);

    ServiceNameStatus analyzeTenantServiceNameStatus(ObTenantEntity tenant, String serviceName);

    List<ObTenantOverview> listAllTenantOverview();

    List<ObTenantOverview> listTenantOverviewByClusterId(Long clusterId);

    /**
     * Despite its name, returns overview projections rather than entities, like the two listings
     * above.
     */
    List<ObTenantOverview> findByIds(List<Long> tenantIds);

    /**
     * Filters come from QueryTenantParam; page size, number and sort come from the Spring Data
     * Pageable.
     */
    Page<ObTenantEntity> queryTenant(QueryTenantParam param, Pageable pageable);

    List<ObTenantConnectionStringEntity> listObTenantConnectionStringByTenantId(Long tenantId);

    ObTenantEntity saveTenant(ObTenantEntity entity);

    void deleteTenant(ObTenantEntity entity);

    void updateStatus(Long tenantId, TenantStatus status);

    void batchUpdateTenantStatus(List<Long> tenantIds, TenantStatus status);

    void updateRole(Long tenantId, TenantRole role);

    /**
     * Takes the new primary as an entity, while batchUpdatePrimaryTenant below works with ids
     * only.
     */
    void updatePrimaryTenant(Long tenantId, ObTenantEntity primaryTenant);

    /**
     * Points every standby of oldPrimaryTenantId at newPrimaryTenantId (null clears the link).
     */
    void batchUpdatePrimaryTenant(Long oldPrimaryTenantId, Long newPrimaryTenantId);

    void updateLogTransportMode(Long tenantId, LogTransportMode logTransportMode);

    /**
     * Takes the status together with the name; analyzeTenantServiceNameStatus yields a value of
     * that type from a tenant and a name.
     */
    void updateServiceName(Long tenantId, String serviceName, ServiceNameStatus status);

    void updateArbitrationStatus(Long tenantId, TenantArbitrationStatus status);

    /**
     * List overload of the one above, applying one status to many ids.
     */
    void updateArbitrationStatus(List<Long> tenantIds, TenantArbitrationStatus status);

    void updateLockStatus(Long tenantId, Boolean locked);

    void updateReadonlyStatus(Long tenantId, Boolean readonly);

    void updatePrimaryZone(Long tenantId, String primaryZone);

    void updateZoneList(Long tenantId, String zoneList);

    void updateLocality(Long tenantId, String locality);

    void updateDescription(Long tenantId, String description);

    void updateTenantZoneDeployMode(Long tenantId, ZoneDeployMode zoneDeployMode);
}
