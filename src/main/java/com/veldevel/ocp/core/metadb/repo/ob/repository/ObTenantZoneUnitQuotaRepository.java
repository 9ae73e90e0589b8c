/*
 * Spring Data repository for quota rows kept per tenant and per zone, read by tenant or by tenant
 * and zone name. Each delete method is a derived delete: Spring Data loads the matching entities
 * and removes them one by one, inside the transaction its @Transactional opens or joins.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantZoneUnitQuotaEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ObTenantZoneUnitQuotaRepository extends JpaRepository<ObTenantZoneUnitQuotaEntity, Long> {

    List<ObTenantZoneUnitQuotaEntity> findAllByTenantId(Long tenantId);

    /**
     * Empty when the tenant has no row for that zone; more than one match throws instead of
     * choosing.
     */
    Optional<ObTenantZoneUnitQuotaEntity> findByTenantIdAndZoneName(Long tenantId, String zoneName);

    @Transactional
    void deleteByTenantId(Long tenantId);

    @Transactional
    void deleteByTenantIdIn(Collection<Long> tenantIds);

    @Transactional
    void deleteByTenantIdAndZoneName(Long tenantId, String zoneName);
}
