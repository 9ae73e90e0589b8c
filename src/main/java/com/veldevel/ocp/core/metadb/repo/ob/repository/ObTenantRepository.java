/*
 * Spring Data repository for ObTenantEntity, plus reads of the ObTenantOverview projection entity.
 * Derived finders follow the obCluster and primaryTenant relations through underscore paths. One
 * JPQL query filters by an optional cluster id and a set of ids, with paging. Every write is a
 * bulk JPQL or native update that flushes pending changes first and clears the persistence context
 * afterward, so tenants already loaded must be read again to see new values.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.ob.tenant.ZoneDeployMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ObTenantRepository extends JpaRepository<ObTenantEntity, Long> {

    /**
     * The underscore makes Spring Data read obCluster.id instead of a property named obClusterId.
     * An Optional result throws if two tenants match.
     */
    Optional<ObTenantEntity> findByObCluster_IdAndName(Long clusterId, String name);

    Optional<ObTenantEntity> findByObCluster_IdAndObTenantId(Long clusterId, Long obTenantId);

    List<ObTenantEntity> findByObCluster_Id(Long clusterId);

    List<ObTenantEntity> findByIdIn(Collection<Long> ids);

    /**
     * Tenants whose primaryTenant relation points at the given tenant id.
     */
    List<ObTenantEntity> findByPrimaryTenant_Id(Long primaryTenantId);

    /**
     * Counts the rows findByPrimaryTenant_Id would return, without loading them.
     */
    int countByPrimaryTenant_Id(Long primaryTenantId);

    /**
     * Returns a list, so callers must handle zero, one or several tenants for a service name.
     */
    List<ObTenantEntity> findByServiceName(String serviceName);

    boolean existsByObCluster_IdAndName(Long clusterId, String name);

    /**
     * Tenants of a cluster (all clusters when clusterId is null) among the given ids.
     */
    @Query("select t from ObTenantEntity t where (?1 is null or t.obCluster.id = ?1) and t.id in ?2")
    Page<ObTenantEntity> query(Long clusterId, Collection<Long> ids, Pageable pageable);

    @Query("select o from ObTenantOverview o")
    List<ObTenantOverview> findAllOverviews();

    /**
     * Filters the overview by its own clusterId column rather than through a relation.
     */
    @Query("select o from ObTenantOverview o where o.clusterId = ?1")
    List<ObTenantOverview> findOverviewsByClusterId(Long clusterId);

    @Query("select o from ObTenantOverview o where o.id in ?1")
    List<ObTenantOverview> findOverviewsByIdIn(Collection<Long> ids);

    /**
     * Sets one status on all listed tenants in a single statement; ids with no row are ignored.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObTenantEntity t set t.status = ?2 where t.id in ?1")
    void updateStatus(Collection<Long> ids, TenantStatus status);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObTenantEntity t set t.role = ?2 where t.id = ?1")
    void updateRole(Long id, TenantRole role);

    /**
     * Native SQL writes primary_tenant_id directly, which the entity maps through the
     * primaryTenant relation; passing null detaches the tenant from any primary.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "update ob_tenant set primary_tenant_id = ?2 where id = ?1", nativeQuery = true)
    void updatePrimaryTenantId(Long id, Long primaryTenantId);

    /**
     * Repoints every tenant from the old primary id to the new one in one statement. For example,
     * with old 7 and new 9, all rows holding 7 now hold 9.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "update ob_tenant set primary_tenant_id = ?2 where primary_tenant_id = ?1", nativeQuery = true)
    void replacePrimaryTenantId(Long oldPrimaryTenantId, Long newPrimaryTenantId);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObTenantEntity t set t.logTransportMode = ?2 where t.id = ?1")
    void updateLogTransportMode(Long id, LogTransportMode logTransportMode);

    /**
     * Writes the service name and its status in one statement, so both change together.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObTenantEntity t set t.serviceName = ?2, t.serviceNameStatus = ?3 where t.id = ?1")
    void updateServiceName(Long id, String serviceName, ServiceNameStatus status);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObTenantEntity t set t.arbitrationStatus = ?2 where t.id in ?1")
    void updateArbitrationStatus(Collection<Long> ids, TenantArbitrationStatus status);

    /**
     * Boolean wrapper, so passing null stores null rather than false.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObTenantEntity t set t.locked = ?2 where t.id = ?1")
    void updateLocked(Long id, Boolean locked);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObTenantEntity t set t.readonly = ?2 where t.id = ?1")
    void updateReadonly(Long id, Boolean readonly);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObTenantEntity t set t.primaryZone = ?2 where t.id = ?1")
    void updatePrimaryZone(Long id, String primaryZone);

    /**
     * Stores the argument as given into the zoneListStr field.
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObTenantEntity t set t.zoneListStr = ?2 where t.id = ?1")
    void updateZoneList(Long id, String zoneList);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObTenantEntity t set t.locality = ?2 where t.id = ?1")
    void updateLocality(Long id, String locality);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObTenantEntity t set t.description = ?2 where t.id = ?1")
    void updateDescription(Long id, String description);

    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update ObTenantEntity t set t.zoneDeployMode = ?2 where t.id = ?1")
    void updateZoneDeployMode(Long id, ZoneDeployMode zoneDeployMode);
}
