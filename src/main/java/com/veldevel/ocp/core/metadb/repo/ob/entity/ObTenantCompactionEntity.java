/*
 * Tracks the compaction of one tenant in ob_tenant_compaction: both the platform and the cluster
 * tenant ids, a result status, whether stats were gathered, freeze and memory figures, the frozen
 * SCN, timing, and an error text and a reason.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.tenant.TenantCompactionResult;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_tenant_compaction")
public class ObTenantCompactionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long tenantId;

    private Long obTenantId;

    /**
     * The field is called status but holds a TenantCompactionResult, stored by constant name.
     */
    @Enumerated(EnumType.STRING)
    private TenantCompactionResult status;

    private Boolean statsCollected;

    private Long maxMiniFreezeCount;

    private Long maxMemPercent;

    private Long frozenScn;

    private OffsetDateTime startTime;

    private OffsetDateTime lastFinishTime;

    /**
     * Error details can be long, so they go in a TEXT column.
     */
    @Column(columnDefinition = "TEXT")
    private String errorInfo;

    private String reason;
}
