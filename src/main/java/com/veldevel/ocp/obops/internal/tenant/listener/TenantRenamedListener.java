/*
 * Drops the OB connector entry for a renamed tenant, taking the cluster name from the stored
 * tenant record and the old tenant name from the event.
 */
package com.veldevel.ocp.obops.internal.tenant.listener;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.event.TenantRenamedDistributedEvent;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.connector.ObConnectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TenantRenamedListener {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @EventListener
    public void onTenantRenamed(TenantRenamedDistributedEvent event) {

        Long tenantId = event.getTenantId();

        // The stored tenant is read only for its cluster name, since the event carries just the
        // tenant id and old name.
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        String clusterName = tenantEntity.getObCluster().getName();

        String oldTenantName = event.getOldName();

        ObConnectors.invalidate(clusterName, oldTenantName);
    }
}
