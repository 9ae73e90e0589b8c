/*
 * Clears a tenant's log restore source when it has one. The source is read through the system
 * operator of the tenant's cluster, keyed by the ob tenant id, and is cleared through a standby
 * accessor keyed by the meta tenant id. Rollback leaves the context unchanged and prohibitRollback
 * returns true, because a cleared source is not put back.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Removes the log restore source of RESET_LOG_RESTORE_SOURCE_TENANT_ID, so the tenant stops
 * replaying log from its former primary. A tenant without a source is left as it is.
 */
@Slf4j
public class ResetLogRestoreSourceTask implements Subtask {

    @Override
    public String getName() {
        return "Reset log restore source";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.RESET_LOG_RESTORE_SOURCE_TENANT_ID);
        ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
        // A null source means there is nothing to clear, so a run after a successful clear ends at
        // the check below.
        ObLogRestoreSource source = Beans.systemObOperatorFactory().createTenantOperator(tenant.getClusterId())
                .getLogRestoreSource(tenant.getObTenantId());
        if (source == null) {
            log.info("Tenant {} has no log restore source, skip", tenant.getName());
            return ctx;
        }
        // Clearing goes through a standby accessor on the tenant's meta id, not through the system
        // operator used for the lookup.
        Beans.obAccessorFactory().createStandbyAccessor(tenantId).clearLogRestoreSource();
        log.info("Cleared log restore source {} of tenant {}", source.getType(), tenant.getName());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }

    /**
     * Returns true because rollback above does nothing and a removed restore source is not
     * recreated.
     */
    @Override
    public boolean prohibitRollback() {
        return true;
    }
}
