/*
 * Polls the new tenant up to 60 times, 10 apart, through the system tenant operator. A check
 * passes only when the status reads NORMAL, in any case, and opening an accessor for the tenant
 * does not throw. The wait's boolean result is then required to be true.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * Waits until the new tenant (TENANT_ID) is NORMAL in its cluster and accepts a login.
 */
@Slf4j
public class WaitObTenantAccessibleTask implements Subtask {

    private static final int TIMES = 60;
    private static final int PERIOD_SECONDS = 10;

    private final AtomicBoolean cancel = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Wait ob tenant accessible";
    }

    @Override
    public int getDefaultTimeout() {
        // 60 × 10 + 60 = 660, covering every try plus a margin.
        return TIMES * PERIOD_SECONDS + 60;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity tenant = TenantTaskUtils.tenant(ctx);
        boolean accessible = TenantTaskUtils.waitUntil(() -> {
            ObTenant obTenant = TenantTaskUtils.obTenant(tenant);
            if (!"NORMAL".equalsIgnoreCase(obTenant.getStatus())) {
                log.info("Tenant {} is {} now", tenant.getName(), obTenant.getStatus());
                return false;
            }
            // The accessor itself is discarded; all that counts is that getting it did not throw.
            // A throw counts as not yet, except on the 60th try, where it propagates instead of
            // the inner-check error.
            Beans.obAccessorFactory().tryGetObAccessor(tenant.getId());
            return true;
        }, TIMES, PERIOD_SECONDS, cancel);
        ExceptionUtils.require(accessible, ErrorCodes.OB_STANDBY_TENANT_INNER_CHECK_FAILED, tenant.getName(),
                "tenant not accessible");
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
        cancel.set(true);
    }
}
