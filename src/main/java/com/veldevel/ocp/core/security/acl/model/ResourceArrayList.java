package com.veldevel.ocp.core.security.acl.model;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;

/**
 * Ids of the resources a user may access; allResource means every resource (the list is then
 * empty).
 */
@Getter
public class ResourceArrayList extends ArrayList<Long> {

    private final boolean allResource;

    public ResourceArrayList(boolean allResource, Collection<Long> ids) {
        super(ids);
        this.allResource = allResource;
    }
}
