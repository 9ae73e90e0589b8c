/*
 * Reads the target arbitration status from the context and compares it with the status the cluster
 * reports for the tenant. It issues the change only when the two differ and does not wait for the
 * change to finish. Rollback and cancel do nothing.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;

import lombok.extern.slf4j.Slf4j;

/**
 * Starts changing the arbitration service of the tenant (TENANT_ID) to
 * TENANT_TARGET_ARBITRATION_STATUS; WaitTenantChangeArbitrationTask waits for it.
 */
@Slf4j
public class EnableTenantArbitrationTask implements Subtask {

    @Override
    public String getName() {
        return "Enable tenant arbitration";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity tenant = TenantTaskUtils.tenant(ctx);
        // Enum valueOf throws IllegalArgumentException when the context string is not the exact
        // name of a constant, and NullPointerException when the key is missing.
        TenantArbitrationStatus target = TenantArbitrationStatus.valueOf(
                ctx.get(ContextKey.TENANT_TARGET_ARBITRATION_STATUS));
        // This check makes a re-run a no-op once the cluster already reports the target status.
        if (target.equals(TenantTaskUtils.obTenant(tenant).getArbitrationServiceStatus())) {
            log.info("Arbitration service of tenant {} is already {}", tenant.getName(), target);
            return ctx;
        }
        TenantTaskUtils.userTenantOperator(tenant).changeArbitrationServiceStatus(tenant.getName(), target);
        log.info("Arbitration service of tenant {} is changing to {}", tenant.getName(), target);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
