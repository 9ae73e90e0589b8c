/*
 * Walks the primary-to-standby links between multi-cluster tenant records and measures how far a
 * standby lags. A record is a standby of a tenant when its primary platform cluster id and primary
 * tenant id equal that tenant's platform cluster id and tenant id.
 */
package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.util.StandbySyncDelayCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Standby relations between the multi-cluster tenant records.
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "ocp.multi-cluster.enabled", havingValue = "true")
public class McTenantOperationHelper {

    /** The tenant and every standby below it (standbys of standbys too), the tenant first. */
    public List<McObTenant> findSubtreeTenants(McObTenant tenant) {
        // Loads every tenant record through the leader-preferring manager, then searches them in
        // memory.
        return findSubtreeTenants(tenant,
                OcpMultiClusterOperationManagers.getMcObTenantOperationManagerPreferLeader().listAllMcObTenants());
    }

    /** As findSubtreeTenants(tenant), within the given records. */
    public List<McObTenant> findSubtreeTenants(McObTenant tenant, List<McObTenant> tenants) {
        List<McObTenant> subtree = new ArrayList<>();
        subtree.add(tenant);
        // Breadth-first: the list grows while it is walked by index, so each tenant added later is
        // scanned for its own standbys. E.g. A with standby B, and B with standby C, gives [A, B,
        // C].
        for (int i = 0; i < subtree.size(); i++) {
            McObTenant parent = subtree.get(i);
            // The contains check keeps a tenant from being added twice and ends the walk if the
            // links form a cycle; it uses McObTenant's equals.
            tenants.stream()
                    .filter(t -> Objects.equals(t.getPrimaryTenantOcpClusterId(), parent.getOcpClusterId())
                            && Objects.equals(t.getPrimaryTenantId(), parent.getTenantId()))
                    .filter(t -> !subtree.contains(t))
                    .forEach(subtree::add);
        }
        return subtree;
    }

    /** How far (ms) the standby lags behind its primary; empty when it can't be worked out. */
    public Optional<Long> getStandbyTenantSyncDelayTime(String primaryTenantName, String standbyTenantName,
            TenantOperator primaryOperator, TenantOperator standbyOperator) {
        try {
            ObTenant primary = primaryOperator.getTenant(primaryTenantName);
            ObTenant standby = standbyOperator.getTenant(standbyTenantName);
            // Tenant ids, not names, are passed to the calculator, together with the primary's
            // role.
            return Optional.of(StandbySyncDelayCalculator.calculateByObTenantId(primary.getTenantId(),
                    standby.getTenantId(), primaryOperator, standbyOperator, primary.getTenantRole()));
        } catch (Exception ex) {
            // Any exception from the lookups or the calculation is logged with its message only
            // and reported as empty rather than thrown.
            log.warn("Can not calculate sync delay of standby tenant {} from primary {}: {}", standbyTenantName,
                    primaryTenantName, ex.getMessage());
            return Optional.empty();
        }
    }
}
