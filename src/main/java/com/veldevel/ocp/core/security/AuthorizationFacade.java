package com.veldevel.ocp.core.security;

import com.veldevel.ocp.core.metadb.repo.iam.IdentifiersSet;
import com.veldevel.ocp.core.security.organization.OrganizationService;

import java.util.HashSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Answers which resources the current user may access: all of them for an administrator, else
 * those bound to the user's organization.
 */
@Component
public class AuthorizationFacade {

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private OrganizationService organizationService;

    public IdentifiersSet getAuthorizedIdentifiers(String resourceType) {
        if (authenticationFacade.isAdmin()) {
            return new IdentifiersSet(true, new HashSet<>());
        }
        return new IdentifiersSet(false, new HashSet<>(
                organizationService.listResourceIds(authenticationFacade.currentOrganizationId(), resourceType)));
    }

    /**
     * The resources of childType under one parent (e.g. the tenants of a cluster) that the user may
     * access for the action. Ownership is kept per resource, so the parent does not narrow it.
     */
    public IdentifiersSet getAuthorizedIdentifiers(String parentType, String parentId, String childType,
            String action) {
        return getAuthorizedIdentifiers(childType);
    }
}
