/*
 * Polls until the read-only login in the context works on each tenant of the log source's standby
 * relation. Tenants without a positive ob tenant id and tenants in CREATING status are dropped
 * first. Each round removes the tenants that accept the login and sleeps while some remain, for at
 * most WAIT_TIMES rounds. The cancel flag is shared by cancel() and by an interrupted sleep, and
 * either one ends the loop early. Any tenant still pending after the loop makes run fail.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.task.business.tenant.CreateStandbyTenantUserTask;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Waits until every existing tenant of the standby relation of the log source accepts the
 * read-only login of the context: a user made on the root primary reaches its standbys only by
 * log replay.
 */
@Slf4j
public class WaitRelationTenantsAccessibleTask implements Subtask {

    /**
     * At most 60 rounds with a 10 second sleep each, which gives up to 600 seconds of waiting.
     */
    private static final int WAIT_TIMES = 60;
    private static final int WAIT_PERIOD_SECONDS = 10;

    /**
     * Set by cancel() or by an interrupted sleep; the loop reads it before each round, so it stops
     * at the next check.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Wait relation tenants accessible";
    }

    @Override
    public int getDefaultTimeout() {
        // 60 × 10 + 60 gives 660, which is 60 more than the 600 the sleeps alone can take.
        return WAIT_TIMES * WAIT_PERIOD_SECONDS + 60;
    }

    @Override
    public Context run(Context ctx) {
        String username = ContextUtils.getContextValue(ctx, ContextKey.STANDBY_TENANT_READONLY_USERNAME);
        String password = ContextUtils.getContextValue(ctx, ContextKey.STANDBY_TENANT_READONLY_PASSWORD);
        // Missing either value means there is no login to wait for, so the task passes without
        // looking at any tenant.
        if (username == null || password == null) {
            log.info("No read-only login in context, nothing to wait for");
            return ctx;
        }
        // The relation is found from the log source tenant id that
        // CreateStandbyTenantUserTask.logSourceTenantId derives from the context.
        Long sourceTenantId = CreateStandbyTenantUserTask.logSourceTenantId(ctx);
        // Tenants being created have no ob tenant yet (negative temporary id).
        List<ObTenantEntity> tenants = Beans.tenantDaoManager().listAllTenantsInSameStandbyRelation(sourceTenantId)
                .stream().filter(t -> t.getObTenantId() != null && t.getObTenantId() > 0
                        && t.getStatus() != TenantStatus.CREATING)
                .collect(Collectors.toList());
        // A separate list is used so that the filtered tenant list stays untouched while tenants
        // are removed from this one.
        List<ObTenantEntity> pending = new ArrayList<>(tenants);
        // The loop exits as soon as every tenant logs in; for example, if all accept in the first
        // round, no sleep happens.
        for (int i = 0; i < WAIT_TIMES && !pending.isEmpty() && !cancel.get(); i++) {
            pending.removeIf(t -> canLogin(t, username, password));
            if (!pending.isEmpty()) {
                log.info("Wait for tenants {} to accept user {}", pending.stream().map(ObTenantEntity::getName)
                        .collect(Collectors.toList()), username);
                sleep();
            }
        }
        // The check also fails when the loop ended by cancellation with tenants still pending.
        // Only the first pending tenant is named, and the ternary keeps get(0) from being called
        // on an empty list.
        ExceptionUtils.require(pending.isEmpty(), ErrorCodes.OB_STANDBY_TENANT_INNER_CHECK_FAILED,
                pending.isEmpty() ? null : pending.get(0).getName(), "login of " + username + " not accepted");
        return ctx;
    }

    /**
     * Any exception counts as not yet accessible, so the tenant is tried again next round; the
     * accessor that is created is not kept.
     */
    private boolean canLogin(ObTenantEntity tenant, String username, String password) {
        try {
            Beans.obAccessorFactory().createObAccessor(tenant.getId(), username, password);
            return true;
        } catch (Exception e) {
            log.debug("Login of {} to tenant {} failed: {}", username, tenant.getName(), e.getMessage());
            return false;
        }
    }

    /**
     * On interrupt the thread's interrupt flag is set again and cancel is set, so the loop stops
     * and the require that follows decides the result.
     */
    private void sleep() {
        try {
            Thread.sleep(WAIT_PERIOD_SECONDS * 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            cancel.set(true);
        }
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
