package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.internal.util.JsonUtils;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * What several tenant subtasks share: context reading, the network log source of a primary and a
 * cancellable wait.
 */
final class TenantTaskUtils {

    private TenantTaskUtils() {
    }

    /** TENANT_ID, or the branch element inside a step split over TENANT_IDS. */
    static Long tenantId(Context ctx) {
        return ContextUtils.getLongValue(ctx, ContextKey.TENANT_ID, ContextKey.TENANT_IDS);
    }

    static ObTenantEntity tenant(Context ctx) {
        return Beans.tenantDaoManager().nullSafeGetTenant(tenantId(ctx));
    }

    static TenantOperator sysTenantOperator(ObTenantEntity tenant) {
        return Beans.systemObOperatorFactory().createTenantOperator(tenant.getClusterId());
    }

    static TenantOperator userTenantOperator(ObTenantEntity tenant) {
        return Beans.userObOperatorFactory().createTenantOperator(tenant.getClusterId());
    }

    static ObTenant obTenant(ObTenantEntity tenant) {
        return sysTenantOperator(tenant).getTenant(tenant.getObTenantId());
    }

    static CreateStandbyTenantParam createStandbyParam(Context ctx) {
        return JsonUtils.fromJson(ctx.get(ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON), CreateStandbyTenantParam.class);
    }

    /**
     * The primary as a network log source: its access points and the read-only login of the
     * context (STANDBY_TENANT_READONLY_USERNAME/PASSWORD), which must be there.
     */
    static ChangeLogRestoreSourceInput networkSource(Context ctx, ObTenantEntity primary) {
        String username = ctx.get(ContextKey.STANDBY_TENANT_READONLY_USERNAME);
        String password = ctx.get(ContextKey.STANDBY_TENANT_READONLY_PASSWORD);
        ExceptionUtils.require(username != null && password != null,
                ErrorCodes.OB_STANDBY_TENANT_MISSING_READONLY_USER_CREDENTIAL, primary.getName(), username);
        return ChangeLogRestoreSourceInput.builder()
                .logTransportMode(LogTransportMode.NETWORK)
                .primaryTenant(primary.getName())
                .primaryUsername(username)
                .primaryPassword(password)
                .accessPointList(Beans.obAccessorFactory().createStandbyAccessor(primary.getId()).getTenantAccessPoint())
                .build();
    }

    /**
     * Checks at most {@code times} times, {@code periodSeconds} apart; true as soon as the check
     * holds, false when it never did or the wait was cancelled. A check that throws counts as false,
     * except on the last try, whose error is passed on.
     */
    static boolean waitUntil(BooleanSupplier check, int times, int periodSeconds, AtomicBoolean cancel) {
        for (int i = 0; i < times && !cancel.get(); i++) {
            try {
                if (check.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException e) {
                if (i == times - 1) {
                    throw e;
                }
            }
            if (i < times - 1) {
                try {
                    Thread.sleep(periodSeconds * 1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }
}
