/*
 * Updates metadata after a tenant has become primary. run loads the tenant from TENANT_ID and
 * first handles its former primary. It then marks the tenant itself PRIMARY with no primary link,
 * clears its log transport mode if it has no standbys, and sets it NORMAL. In multi-cluster mode
 * the same two steps follow against the leader's multi-cluster tenant records, and a
 * RefreshClusterCacheEvent is published last. The former primary is handled before the tenant's
 * primary link is cleared, which lets a retried run find no former primary and skip that step.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.distributed.event.DistributedEventManager;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class UpdatePrimaryTenantInfoTask implements Subtask {

    private static final String TASK_NAME = "Update primary tenant info task";

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        updatePrimaryTenantInfo(tenantEntity);
        updateCurrentTenantInfo(tenantEntity);

        // Multi-cluster records are touched only when that mode is enabled, and only after the
        // local metadata steps have returned.
        boolean mcOcpModeEnabled = Beans.ocpClusterProperty().isMultiClusterModeEnabled();
        if (mcOcpModeEnabled) {
            updatePrimaryTenantInfoInMcMode(tenantEntity);
            updateCurrentTenantInfoInMcMode(tenantEntity);
        }
        // Published only after every update above has returned; the event names the tenant's
        // cluster rather than the tenant.
        BeanUtils.getBean(DistributedEventManager.class)
                .publishEvent(new RefreshClusterCacheEvent(tenantEntity.getObCluster().getName()));
        return ctx;
    }

    private void updatePrimaryTenantInfo(ObTenantEntity tenantEntity) {
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        ObTenantEntity formerPrimaryTenant = tenantEntity.getPrimaryTenant();
        // Former primary tenant is null, in following cases:
        // 1. Former primary tenant is not managed by current OCP.
        // 2. This subtask is retried, and former primary tenant has been processed,
        // the primaryTenant field of new primary tenant is cleaned.
        if (formerPrimaryTenant != null) {
            log.info("Begin to update former primary tenant info, former primary tenant:{}.",
                    formerPrimaryTenant.getName());
            // The former primary's standby list can still include this tenant, so it is filtered
            // out by id before checking whether any standby remains.
            List<ObTenantEntity> otherTenants =
                    tenantDaoManager.listStandbyTenants(formerPrimaryTenant.getId())
                            .stream()
                            .filter(tenant -> !Objects.equals(tenant.getId(), tenantEntity.getId()))
                            .collect(Collectors.toList());
            //If the former primary tenant has no other standby tenants, clear its log transport mode.
            if (TenantRole.PRIMARY.equals(formerPrimaryTenant.getRole()) && CollectionUtils.isEmpty(otherTenants)) {
                tenantDaoManager.updateLogTransportMode(formerPrimaryTenant.getId(), null);
            }
            log.info("Update former primary tenant info finished.");
        } else {
            log.info("Tenant name={} 's former primary tenant may not managed by current OCP or "
                    + "already been processed, just skip.", tenantEntity.getName());
        }
    }


    /**
     * Reads this tenant's multi-cluster record by current OCP cluster id and tenant id, and treats
     * primary info as present only when both the primary tenant id and its OCP cluster id are set.
     * In that case the primary's record is fetched by that pair and its name is logged.
     */
    private void updatePrimaryTenantInfoInMcMode(ObTenantEntity tenantEntity) {
        OcpClusterManager ocpClusterManager = Beans.ocpClusterManager();
        Long currentOcpId = ocpClusterManager.getCurrentOcpClusterId();
        McObTenantOperationManager obTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        McObTenant mcObTenant = obTenantOperationManager.getMcObTenant(currentOcpId, tenantEntity.getId());
        boolean hasPrimaryTenantInfo = mcObTenant.getPrimaryTenantId() != null
                                               && mcObTenant.getPrimaryTenantOcpClusterId() != null;
        if (hasPrimaryTenantInfo) {
            McObTenant primaryMcObTenant = obTenantOperationManager.getMcObTenant(
                    mcObTenant.getPrimaryTenantOcpClusterId(), mcObTenant.getPrimaryTenantId());
            log.info("Begin to update former primary tenant info in mc_ob_tenant, former primary tenant:{}.",
                    primaryMcObTenant.getTenantName());
        } else {
            log.info("Tenant name={} 's former primary tenant may not managed by OCP "
                             + "or already been processed, just skip.", tenantEntity.getName());
        }
    }

    private void updateCurrentTenantInfo(ObTenantEntity tenantEntity) {
        log.info("Begin to update new primary tenant info, tenantName={}", tenantEntity.getName());
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        Long tenantId = tenantEntity.getId();
        tenantDaoManager.updateRole(tenantId, TenantRole.PRIMARY);
        // The cast picks the ObTenantEntity overload of updatePrimaryTenant for a null argument,
        // and passing null clears the tenant's link to a primary.
        tenantDaoManager.updatePrimaryTenant(tenantId, (ObTenantEntity) null);
        List<ObTenantEntity> standbyTenants = tenantDaoManager.listStandbyTenants(tenantId);
        // A new primary with no standbys has its transport mode cleared; one with standbys keeps
        // it.
        if (CollectionUtils.isEmpty(standbyTenants)) {
            log.info("The new primary tenant name={} has no standby tenant, so clear it's log transport mode.",
                    tenantEntity.getName());
            tenantDaoManager.updateLogTransportMode(tenantId, null);
        }
        // Status becomes NORMAL only after role, primary link and transport mode are written.
        tenantDaoManager.updateStatus(tenantId, TenantStatus.NORMAL);
        log.info("Update new primary tenant info finished.");
    }

    private void updateCurrentTenantInfoInMcMode(ObTenantEntity tenantEntity) {
        log.info("Begin to update new primary tenant info in mc mode, tenantName={}", tenantEntity.getName());
        OcpClusterManager ocpClusterManager = Beans.ocpClusterManager();
        Long currentOcpId = ocpClusterManager.getCurrentOcpClusterId();
        McObTenantOperationManager obTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        // Fetched by current OCP cluster id and tenant id, set to PRIMARY with both primary link
        // fields cleared, and saved through the leader's manager.
        McObTenant mcObTenant = obTenantOperationManager.getMcObTenant(currentOcpId, tenantEntity.getId());
        mcObTenant.setRole(TenantRole.PRIMARY);
        mcObTenant.setPrimaryTenantId(null);
        mcObTenant.setPrimaryTenantOcpClusterId(null);
        obTenantOperationManager.saveMcObTenant(mcObTenant);
        log.info("Update new primary tenant info in mc mode finished.");
    }

    @Override
    public Context rollback(Context ctx) {
        // Rollback does nothing and prohibitRollback returns true, so metadata written by run is
        // not reverted.
        return ctx;
    }

    /**
     * cancel does nothing, so a running update has no point where it stops early.
     */
    @Override
    public void cancel() {

    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

}
