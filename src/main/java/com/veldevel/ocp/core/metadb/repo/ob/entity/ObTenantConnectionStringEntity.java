/*
 * Stores one connection string of a tenant in ob_tenant_connection_string, together with a
 * description. The tenant is referenced by plain id, and Hibernate sets the creation time on
 * insert.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.CreationTimestamp;

/**
 * A connection string kept for a tenant in the metadb, shown after the generated ones.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_tenant_connection_string")
public class ObTenantConnectionStringEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long tenantId;

    /**
     * A TEXT column, so long connection strings are not cut off by a fixed column length.
     */
    @Column(columnDefinition = "TEXT")
    private String connectionString;

    private String description;

    @CreationTimestamp
    private OffsetDateTime createTime;
}
