/*
 * Manages organization-to-resource bindings through OrganizationResourceRepository, storing the
 * resource type as its enum name. Binding checks for an existing row before inserting, unbinding
 * targets either one organization or every organization, and listResourceIds supplies
 * AuthorizationFacade with the ids a non-admin user's organization may access.
 */
package com.veldevel.ocp.core.security.organization;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.metadb.repo.iam.OrganizationResourceEntity;
import com.veldevel.ocp.core.metadb.repo.iam.OrganizationResourceRepository;
import com.veldevel.ocp.core.security.organization.param.ResourceParam;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The resources each organization owns (table iam_organization_resource).
 */
@Slf4j
@Service
public class OrganizationService {

    @Autowired
    private OrganizationResourceRepository organizationResourceRepository;

    /**
     * Binding a resource twice to the same organization keeps one row.
     */
    @Transactional(rollbackFor = Exception.class)
    public void addResource(Long organizationId, ResourceParam param) {
        // The enum constant's name is the string stored in the row, so listResourceIds must be
        // given that same name to find it.
        String type = param.getResourceType().name();
        // An existing binding returns early, leaving its original creator and create time
        // unchanged and logging nothing.
        if (organizationResourceRepository.existsByOrganizationIdAndResourceTypeAndResourceId(organizationId, type,
                param.getResourceId())) {
            return;
        }
        OrganizationResourceEntity entity = new OrganizationResourceEntity();
        entity.setOrganizationId(organizationId);
        entity.setResourceType(type);
        entity.setResourceId(param.getResourceId());
        entity.setCreatorId(param.getCreatorId());
        entity.setCreateTime(OffsetDateTime.now());
        organizationResourceRepository.save(entity);
        log.info("resource {}:{} bound to organization {}", type, param.getResourceId(), organizationId);
    }

    /**
     * Removes the resource from every organization.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteResource(ResourceType resourceType, Long resourceId) {
        // Clears the bindings of every organization for this resource, unlike the overload below
        // that is limited to one organization.
        organizationResourceRepository.deleteByResourceTypeAndResourceId(resourceType.name(), resourceId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteResource(Long organizationId, ResourceType resourceType, Long resourceId) {
        organizationResourceRepository.deleteByOrganizationIdAndResourceTypeAndResourceId(organizationId,
                resourceType.name(), resourceId);
    }

    public List<Long> listResourceIds(Long organizationId, String resourceType) {
        // Takes the type as a string, matched against the enum name written by addResource.
        return organizationResourceRepository.findResourceIds(organizationId, resourceType);
    }
}
