/*
 * A JPA entity for table iam_organization_resource, one row per binding of an organization to a
 * resource given by a type string and an id.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * Binds a resource (cluster, tenant, arbitration service, ...) to the organization that owns it.
 */
@Data
@Entity
@Table(name = "iam_organization_resource")
public class OrganizationResourceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long organizationId;

    private String resourceType;

    private Long resourceId;

    private Long creatorId;

    /**
     * Has no timestamp annotation, so it is stored as the caller sets it.
     */
    private OffsetDateTime createTime;
}
