/*
 * Keeps one tenant rename in ob_tenant_rename: the tenant's platform id with the old and new
 * names, plus a creation time that Hibernate sets on insert, so a tenant's rows can be ordered to
 * trace its names.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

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
 * A rename of a tenant, kept as history.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_tenant_rename")
public class ObTenantRenameEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long tenantId;

    private String oldName;

    private String newName;

    @CreationTimestamp
    private OffsetDateTime createTime;
}
