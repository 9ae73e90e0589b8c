/*
 * JPA entity for summary figures of a tenant's mini compactions at one collection.
 */
package com.veldevel.ocp.core.monitordb.repo.ob;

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
 * A tenant's mini compactions seen at one collection (times in epoch microseconds).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_tenant_mini_compaction")
public class ObTenantMiniCompactionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The tenant is identified together with its cluster's name and id.
     */
    private Long tenantId;

    private String clusterName;

    private Long obClusterId;

    /**
     * Epoch seconds of the collection.
     */
    private Long timestamp;

    /**
     * Earliest start and latest finish across the compactions, in microseconds, while timestamp is
     * in seconds; divide by 1,000,000 before comparing them.
     */
    private Long minStartTime;

    private Long maxFinishTime;

    /**
     * Totals over the compactions seen: tablets, occupied size and rows.
     */
    private Long tabletCount;

    private Long totalOccupySize;

    private Long totalRowCount;
}
