/*
 * Gets from AuthorizationFacade the ids the current user may access for a resource type and
 * applies them three ways: returned as a ResourceArrayList, used to filter a list by an id getter,
 * or used to reject a collection holding any inaccessible resource. Permission strings are cut to
 * the part before the first colon, so the action never changes the result.
 */
package com.veldevel.ocp.core.security.util;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.security.AuthorizationFacade;
import com.veldevel.ocp.core.metadb.repo.iam.IdentifiersSet;
import com.veldevel.ocp.core.security.acl.model.ResourceArrayList;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Filters resources down to those the current user may access. A permission reads
 * "RESOURCE_TYPE:ACTION", e.g. "TENANT:READ"; the access rule is the same for every action.
 */
@Component
public class ResourceFilterHelper {

    @Autowired
    private AuthorizationFacade authorizationFacade;

    public ResourceArrayList getAccessibleResources(ResourceType resourceType) {
        IdentifiersSet identifiers = authorizationFacade.getAuthorizedIdentifiers(resourceType.name());
        // For an administrator no ids are copied and only the allResource flag is set, so callers
        // must check isAllResource before treating the list as the allowed ids.
        return new ResourceArrayList(identifiers.isAll(),
                identifiers.isAll() ? Collections.emptyList() : identifiers.getIds());
    }

    public <T> List<T> getAccessibleResources(ResourceType resourceType, List<T> resources,
            Function<? super T, Long> idGetter) {
        return filter(resourceType.name(), resources, idGetter);
    }

    public <T> List<T> getAccessibleResources(String permission, List<T> resources,
            Function<? super T, Long> idGetter) {
        return filter(resourceTypeOf(permission), resources, idGetter);
    }

    /**
     * Fails with IAM_OPERATION_NOT_PERMITTED when any of the resources is not accessible.
     */
    public <T> void validateResourcesAccessible(String permission, Collection<T> resources,
            Function<? super T, Long> idGetter) {
        // Null or empty input passes without asking for authorization at all.
        if (resources == null || resources.isEmpty()) {
            return;
        }
        IdentifiersSet identifiers = authorizationFacade.getAuthorizedIdentifiers(resourceTypeOf(permission));
        // Every id is checked before the single require, so one inaccessible resource among many
        // fails the whole call.
        List<Long> denied = resources.stream().map(idGetter).filter(id -> !identifiers.contains(id))
                .collect(Collectors.toList());
        ExceptionUtils.require(denied.isEmpty(), ErrorCodes.IAM_OPERATION_NOT_PERMITTED);
    }

    private <T> List<T> filter(String resourceType, List<T> resources, Function<? super T, Long> idGetter) {
        if (resources == null) {
            // Null in gives null out, while validateResourcesAccessible returns quietly on null.
            return null;
        }
        IdentifiersSet identifiers = authorizationFacade.getAuthorizedIdentifiers(resourceType);
        if (identifiers.isAll()) {
            // With access to all, the same list object is returned, not a copy.
            return resources;
        }
        // Input order is kept; a resource whose getter returns null throws NullPointerException
        // from requireNonNull rather than being dropped.
        return resources.stream().filter(r -> identifiers.contains(Objects.requireNonNull(idGetter.apply(r))))
                .collect(Collectors.toList());
    }

    private static String resourceTypeOf(String permission) {
        int idx = permission.indexOf(':');
        // "TENANT:READ" gives "TENANT", a string without a colon is used whole, and only the first
        // colon splits, so "A:B:C" gives "A".
        return idx < 0 ? permission : permission.substring(0, idx);
    }
}
