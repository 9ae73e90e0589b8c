package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Accessors on a tenant of any platform cluster, by that platform cluster and its local tenant id.
 */
@Component
@ConditionalOnProperty(name = "ocp.multi-cluster.enabled", havingValue = "true")
public class McObTenantAccessorFactory {

    @Autowired
    private ObAccessorFactory obAccessorFactory;

    public ObAccessor createObAccessor(Long ocpClusterId, Long tenantId) {
        // The tenant row comes from the metadb of its platform cluster (fails when that can't be reached).
        return obAccessorFactory.createObAccessor(
                OcpMultiClusterOperationManagers.getObTenantOperationManager(ocpClusterId).getObTenant(tenantId));
    }
}
