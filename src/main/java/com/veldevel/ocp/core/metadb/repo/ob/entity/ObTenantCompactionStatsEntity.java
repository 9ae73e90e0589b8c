/*
 * Maps rows of ob_tenant_compaction_stats. Each row ties a cluster, a tenant name and a compaction
 * version to two figures, and the tenant is held by name rather than by id.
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

/**
 * Per-tenant figures gathered for one major compaction version of a cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_tenant_compaction_stats")
public class ObTenantCompactionStatsEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;

    private String tenantName;

    private Long version;

    private Long maxMinorFreezeCount;

    private Long maxMemstorePercentBeforeCompact;
}
