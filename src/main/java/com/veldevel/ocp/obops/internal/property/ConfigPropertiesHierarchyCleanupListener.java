/*
 * Listens for Spring application events on tenant and cluster deletion and has the three-level
 * hierarchy property service drop the rows keyed by the deleted target. Each handler builds that
 * target from an entity's simple class name plus the id as a string, returns early when the event
 * keeps the info, and logs only when at least one row was removed.
 */
package com.veldevel.ocp.obops.internal.property;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.HierarchyPropertyThreeLevelService;
import com.veldevel.ocp.obops.cluster.event.DeleteClusterEvent;
import com.veldevel.ocp.obops.tenant.event.DeleteTenantEvent;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Removes the hierarchy property rows of a tenant or cluster once its info is deleted.
 */
@Slf4j
@Component
public class ConfigPropertiesHierarchyCleanupListener {

    @Autowired
    private HierarchyPropertyThreeLevelService hierarchyPropertyThreeLevelService;

    @EventListener
    public void onDeleteTenantEvent(DeleteTenantEvent event) {
        // Tenant rows are removed only when the event marks the tenant info as deleted; otherwise
        // the properties stay.
        if (!event.isDeleteTenantInfo()) {
            return;
        }
        // The type key is the entity's simple class name, so tenant 1002 becomes the target
        // ("ObTenantEntity", "1002").
        int removed = hierarchyPropertyThreeLevelService.deleteHierarchyPropertiesForTarget(
                ObTenantEntity.class.getSimpleName(), String.valueOf(event.getTenantId()));

        if (removed > 0) {
            log.info("Removed {} hierarchy property row(s) for tenantId={}", removed, event.getTenantId());
        }
    }

    @EventListener
    public void onDeleteClusterEvent(DeleteClusterEvent event) {
        // The flag reads the other way from the tenant case: cleanup runs unless the event asks to
        // retain cluster info.
        if (event.isRetainClusterInfo()) {
            return;
        }
        int removed = hierarchyPropertyThreeLevelService.deleteHierarchyPropertiesForTarget(
                ObClusterOverviewEntity.class.getSimpleName(), String.valueOf(event.getClusterId()));

        if (removed > 0) {
            log.info("Removed {} hierarchy property row(s) for clusterId={}", removed, event.getClusterId());
        }
    }
}
