/*
 * Binds and unbinds resources for the organization of the current thread's user, taking the
 * organization id and creator id from AuthenticationFacade and leaving storage to
 * OrganizationService.
 */
package com.veldevel.ocp.core.security.organization;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.organization.param.ResourceParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Binds resources to the organization of the current user.
 */
@Component
public class OrganizationResourceManager {

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private OrganizationService organizationService;

    public void addResourceForCurrentOrganization(ResourceType resourceType, Long resourceId) {
        // The current user's id is recorded as creator; a resource already bound to this
        // organization keeps its single existing row.
        organizationService.addResource(authenticationFacade.currentOrganizationId(), ResourceParam.builder()
                .resourceType(resourceType).resourceId(resourceId).creatorId(authenticationFacade.currentUserId())
                .build());
    }

    public void deleteResourceForCurrentOrganization(ResourceType resourceType, Long resourceId) {
        // Removes only this organization's binding; other organizations bound to the same resource
        // keep theirs.
        organizationService.deleteResource(authenticationFacade.currentOrganizationId(), resourceType, resourceId);
    }
}
