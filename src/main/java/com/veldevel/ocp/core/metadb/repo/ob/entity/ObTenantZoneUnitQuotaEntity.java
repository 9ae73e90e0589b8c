/*
 * Maps the ob_tenant_zone_unit_quota table as a JPA entity that records a data disk quota for a
 * tenant id in a named zone. Lombok supplies accessors, field-based equality, a builder and both
 * constructors.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_tenant_zone_unit_quota")
public class ObTenantZoneUnitQuotaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long tenantId;

    private String zoneName;

    private Long dataDiskQuota;
}
