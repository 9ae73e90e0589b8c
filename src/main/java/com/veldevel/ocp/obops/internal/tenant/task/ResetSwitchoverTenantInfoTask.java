/*
 * Rewrites the relation records once a switchover has happened. The context keys keep their
 * pre-switchover meaning, so PRIMARY_TENANT_ID now names the new standby and STANDBY_TENANT_ID the
 * new primary. The meta database links and statuses are updated first; then, only in multi-cluster
 * mode, the mc records get the matching links and roles. Rollback does nothing and
 * prohibitRollback returns true.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.McObTenantOperationAdapter;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Last step of a switchover: the new primary (STANDBY_TENANT_ID) loses its primary link, the new
 * standby (PRIMARY_TENANT_ID) points at it, both return to NORMAL; in multi-cluster mode the mc
 * records get the same roles and links.
 */
@Slf4j
public class ResetSwitchoverTenantInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Reset switchover tenant info";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        Long oldPrimaryId = ContextUtils.getContextLongValue(ctx, ContextKey.PRIMARY_TENANT_ID);
        Long oldStandbyId = ContextUtils.getContextLongValue(ctx, ContextKey.STANDBY_TENANT_ID);
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        // The new primary is loaded before its own link is cleared, so that this entity can be
        // passed on as the new standby's primary.
        ObTenantEntity newPrimary = tenantDaoManager.nullSafeGetTenant(oldStandbyId);
        // The cast selects the updatePrimaryTenant overload that takes an entity; null removes the
        // link.
        tenantDaoManager.updatePrimaryTenant(oldStandbyId, (ObTenantEntity) null);
        tenantDaoManager.updatePrimaryTenant(oldPrimaryId, newPrimary);
        tenantDaoManager.updateStatus(oldPrimaryId, TenantStatus.NORMAL);
        tenantDaoManager.updateStatus(oldStandbyId, TenantStatus.NORMAL);
        // The mc records are written only when multi-cluster mode is on; otherwise the meta
        // database changes above are the only ones made.
        if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            McObTenantOperationAdapter adapter = Beans.mcObTenantOperationAdapter();
            Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
            // The new primary's mc link is cleared with two nulls; the new standby's link names
            // the current OCP cluster id and the new primary's tenant id.
            adapter.updatePrimaryTenant(oldStandbyId, null, null);
            adapter.updatePrimaryTenant(oldPrimaryId, currentOcpClusterId, oldStandbyId);
            adapter.updateTenantRole(oldStandbyId, TenantRole.PRIMARY);
            adapter.updateTenantRole(oldPrimaryId, TenantRole.STANDBY);
        }
        // Ids are logged, not names; the new primary is the former standby id.
        log.info("Switchover info reset, new primary {}, new standby {}", oldStandbyId, oldPrimaryId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }
}
