/*
 * Mirrors tenant lifecycle events into the multi-cluster tenant records held by the leader's
 * operation manager, and does nothing unless multi-cluster mode is enabled. Detection and standby
 * creation add a record keyed by the current OCP cluster id. A service name change rewrites two
 * fields of the existing record. Deletion unlinks primary and standby relations before removing
 * the record. Each handler fetches the leader manager on every call, and local tenant rows in the
 * same OCP cluster are updated through the DAO so they stay in step with the shared records.
 */
package com.veldevel.ocp.obops.internal.tenant.listener;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.event.CreateStandbyTenantEvent;
import com.veldevel.ocp.obops.tenant.event.DeleteTenantEvent;
import com.veldevel.ocp.obops.tenant.event.DetectTenantEvent;
import com.veldevel.ocp.obops.tenant.event.UpdateServiceNameEvent;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.util.Beans;

import jakarta.annotation.Resource;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class McTenantServiceListener {
    @Resource
    private OcpClusterProperty ocpClusterProperty;
    @Resource
    private TenantDaoManager tenantDaoManager;

    @EventListener
    public void onDeleteTenantEvent(DeleteTenantEvent event) {
        ObTenantEntity tenant = event.getTenantEntity();
        // Standalone deployments skip all multi-cluster bookkeeping.
        if (!ocpClusterProperty.isMultiClusterModeEnabled()) {
            return;
        }
        if (ObSdkUtils.versionBefore(tenant.getObCluster().getObVersion(), "4.0.0.0")) {
            return;
        }
        // When the caller asked to keep tenant info, the shared record and its primary/standby
        // links are left intact.
        if (!event.isDeleteTenantInfo()) {
            log.info("Retain tenant info, just skip");
            return;
        }
        McObTenantOperationManager obTenantOperationManager =
            OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        // Looked up by cluster name and tenant name, unlike the other handlers, which use the
        // current OCP cluster id and the tenant id.
        McObTenant mcObTenant =
            obTenantOperationManager.getMcObTenant(tenant.getObCluster().getName(), tenant.getName());
        if (mcObTenant == null) {
            log.info("Mc ob tenant not found in ocp, cluster:{}, tenant:{}", tenant.getObCluster().getName(),
                tenant.getName());
            return;
        }
        // Both relinking steps run before the delete, so they read this tenant's primary and
        // cluster ids from a record that is still stored.
        updatePrimaryTenant(mcObTenant, obTenantOperationManager);
        updateDownstreamTenant(mcObTenant, obTenantOperationManager);
        // Deletes by the record's own OCP cluster id and the local tenant id.
        obTenantOperationManager.deleteMcObTenants(mcObTenant.getOcpClusterId(),
            Collections.singletonList(tenant.getId()));
    }

    @EventListener
    public void obDetectTenantEvent(DetectTenantEvent event) {
        ObTenantEntity tenant = event.getTenantEntity();
        if (!ocpClusterProperty.isMultiClusterModeEnabled()) {
            return;
        }
        if (ObSdkUtils.versionBefore(tenant.getObCluster().getObVersion(), "4.0.0.0")) {
            return;
        }
        log.info("Detect new tenant {}, save into mc ob tenant", tenant.getName());
        McObTenantOperationManager obTenantOperationManager =
            OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
        // Makes repeated detection idempotent: an existing record for this tenant id in this OCP
        // cluster is left untouched rather than overwritten.
        McObTenant mcObTenant = obTenantOperationManager.getMcObTenant(currentOcpClusterId, tenant.getId());
        if (mcObTenant != null) {
            log.info("Tenant {} is already in mc ob tenant, just skip.", tenant.getName());
            return;
        }
        obTenantOperationManager.saveMcObTenant(McObTenant.fromEntity(tenant, currentOcpClusterId));
        log.info("Save new tenant into mc ob tenant success");
    }

    @EventListener
    public void onCreateStandbyTenantEvent(CreateStandbyTenantEvent event) {
        // Unlike delete and detect there is no version gate here, so a standby is recorded
        // whatever its cluster version.
        if (!ocpClusterProperty.isMultiClusterModeEnabled()) {
            return;
        }
        ObTenantEntity standby = event.getStandby();
        McObTenantOperationManager obTenantOperationManager =
            OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        // The primary may not be recorded, for example on a pre-4.0 cluster, so its fields are read
        // only when it is found.
        McObTenant primary = obTenantOperationManager.getMcObTenant(event.getPrimaryClusterName(),
            event.getPrimaryTenantName());
        log.info("Receive create standby tenant event, primary:{}, standby:{}", event.getPrimaryTenantName(),
            standby.getName());
        Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
        // The standby record is saved even when no primary is found; its primary fields then stay
        // as fromEntity leaves them.
        McObTenant standbyMcObTenant = McObTenant.fromEntity(standby, currentOcpClusterId);
        if (primary != null) {
            standbyMcObTenant.setPrimaryTenantId(primary.getTenantId());
            standbyMcObTenant.setPrimaryTenantOcpClusterId(primary.getOcpClusterId());
        }
        obTenantOperationManager.saveMcObTenant(standbyMcObTenant);
    }

    @EventListener
    public void onUpdateServiceNameEvent(UpdateServiceNameEvent event) {
        if (!ocpClusterProperty.isMultiClusterModeEnabled()) {
            return;
        }
        ObTenantEntity tenant = event.getTenantEntity();
        log.info("Detect update tenant service name, tenant:{}, service name {}, service name status:{}",
            tenant.getName(), event.getServiceName(), event.getServiceNameStatus());
        McObTenantOperationManager mcObTenantOperationManager =
            OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
        McObTenant mcObTenant = mcObTenantOperationManager.getMcObTenant(currentOcpClusterId, tenant.getId());
        // Service name changes for tenants never recorded are ignored rather than creating a
        // record.
        if (mcObTenant == null) {
            log.info("Mc ob tenant is not found, ocp cluster id:{}, tenant id:{}", currentOcpClusterId, tenant.getId());
            return;
        }
        // Only the service name and its status change; all other stored fields are written back as
        // read.
        mcObTenant.setServiceName(event.getServiceName());
        mcObTenant.setServiceNameStatus(event.getServiceNameStatus());
        mcObTenantOperationManager.saveMcObTenant(mcObTenant);
        log.info("Success update mc ob tenant service name. {}", mcObTenant);
    }

    /**
     * Clears the primary's log transport mode when the deleted tenant was its only standby.
     * Tenants without a primary return at once, and a primary that is itself a standby of another
     * tenant keeps its mode.
     */
    private void updatePrimaryTenant(McObTenant mcObTenant, McObTenantOperationManager obTenantOperationManager) {
        Long primaryTenantId = mcObTenant.getPrimaryTenantId();
        if (primaryTenantId == null) {
            return;
        }
        Long primaryTenantOcpClusterId = mcObTenant.getPrimaryTenantOcpClusterId();
        McObTenant primary = obTenantOperationManager.getMcObTenant(primaryTenantOcpClusterId, primaryTenantId);
        if (primary.getPrimaryTenantId() != null) {
            return;
        }
        // 主租户存在多个备租户时，无需更新主租户
        List<McObTenant> obTenants = obTenantOperationManager.listMcObTenantByPrimaryTenant(primaryTenantOcpClusterId,
            primaryTenantId);
        // The deleted tenant is still stored at this point, so a size of 0 or 1 means no other
        // standby remains; CollectionUtils.size counts a null list as 0.
        if (CollectionUtils.size(obTenants) > 1) {
            return;
        }
        // The shared record is written first, then the local row only when the primary lives in
        // the same OCP cluster as the deleted tenant.
        primary.setLogTransportMode(null);
        obTenantOperationManager.saveMcObTenant(primary);
        // 同集群租户直接在本地更新
        if (primary.getOcpClusterId().equals(mcObTenant.getOcpClusterId())) {
            tenantDaoManager.updateLogTransportMode(primary.getTenantId(), null);
        }
    }

    /**
     * Detaches every standby whose primary is the deleted tenant by nulling both primary fields in
     * its shared record. Only standbys in the same OCP cluster also get their local primary
     * reference cleared; those in other OCP clusters get just the shared-record update.
     */
    private void updateDownstreamTenant(McObTenant mcObTenant, McObTenantOperationManager obTenantOperationManager) {
        List<McObTenant> obTenants = obTenantOperationManager.listMcObTenantByPrimaryTenant(mcObTenant.getOcpClusterId(),
            mcObTenant.getTenantId());
        for (McObTenant standby : obTenants) {
            standby.setPrimaryTenantId(null);
            standby.setPrimaryTenantOcpClusterId(null);
            log.info("Update standby tenant {} 's primary tenant to NULL", standby.getTenantName());
            obTenantOperationManager.saveMcObTenant(standby);
            // 同集群更新备租户
            if (standby.getOcpClusterId().equals(mcObTenant.getOcpClusterId())) {
                // The cast selects which updatePrimaryTenant overload receives the null.
                tenantDaoManager.updatePrimaryTenant(standby.getTenantId(), (ObTenantEntity) null);
            }
        }
    }
}
