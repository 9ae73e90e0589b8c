/*
 * Spring Data repository for organization-to-resource bindings: checks, lists and deletes.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OrganizationResourceRepository extends JpaRepository<OrganizationResourceEntity, Long> {

    boolean existsByOrganizationIdAndResourceTypeAndResourceId(Long organizationId, String resourceType,
            Long resourceId);

    /**
     * Returns only the bound resource ids, not whole entities, for one organization and resource
     * type.
     */
    @Query("select r.resourceId from OrganizationResourceEntity r "
            + "where r.organizationId = :organizationId and r.resourceType = :resourceType")
    List<Long> findResourceIds(@Param("organizationId") Long organizationId,
            @Param("resourceType") String resourceType);

    /**
     * Drops the resource's bindings across all organizations, returning how many were removed.
     */
    int deleteByResourceTypeAndResourceId(String resourceType, Long resourceId);

    /**
     * Drops one organization's binding only; returns 0 if it was not bound.
     */
    int deleteByOrganizationIdAndResourceTypeAndResourceId(Long organizationId, String resourceType,
            Long resourceId);
}
