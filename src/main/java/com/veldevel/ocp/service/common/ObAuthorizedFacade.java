/*
 * Narrows every cluster id in the metadb to those the resource filter grants CLUSTER:READ on.
 */
package com.veldevel.ocp.service.common;

import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Which ob objects the current user may see.
 */
@Component
public class ObAuthorizedFacade {

    @Autowired
    private ObClusterRepository obClusterRepository;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    public List<Long> readableClusterIds() {
        // The ids are the resources themselves, so the key function is identity.
        return resourceFilterHelper.getAccessibleResources("CLUSTER:READ", obClusterRepository.findAllIds(),
                id -> id);
    }
}
