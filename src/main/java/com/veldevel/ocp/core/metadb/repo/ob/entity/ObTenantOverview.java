/*
 * Reads ob_tenant rows as a read-only flat entity. The cluster and the primary tenant are plain id
 * columns rather than links, so loading it never touches other rows, and changes to a loaded
 * instance are not written back because of @Immutable.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

import org.hibernate.annotations.Immutable;

/**
 * Read-only flat view of an ob_tenant row.
 */
@Data
@Entity
@Immutable
@Table(name = "ob_tenant")
public class ObTenantOverview {

    // same id mapping as the writing entity, so the shared table keeps its auto-increment id
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "cluster_id")
    private Long clusterId;

    private String name;

    private Long obTenantId;

    @Enumerated(EnumType.STRING)
    private TenantMode mode;

    @Enumerated(EnumType.STRING)
    private TenantStatus status;

    /**
     * Unlike the writing entity, this field has no PRIMARY default; it holds whatever the row
     * holds, including null.
     */
    @Enumerated(EnumType.STRING)
    private TenantRole role;

    @Enumerated(EnumType.STRING)
    private LogTransportMode logTransportMode;

    @Enumerated(EnumType.STRING)
    private ServiceNameStatus serviceNameStatus;

    private String serviceName;

    /**
     * The same column the writing entity joins on for its primary tenant, read here as a bare id.
     */
    @Column(name = "primary_tenant_id")
    private Long primaryTenantId;

    @Column(columnDefinition = "TEXT")
    private String locality;

    private OffsetDateTime createTime;
}
