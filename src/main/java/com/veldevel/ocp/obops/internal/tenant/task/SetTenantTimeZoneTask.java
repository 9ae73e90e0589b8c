/*
 * Sets an existing tenant's time zone, taking the tenant id and the zone from the task context.
 * run checks that both values are present and then calls setTimeZone. setTimeZone gets the tenant
 * operation service bean and calls it through the shared RETRYER, so a transient
 * OceanBaseException is retried rather than failing the task at once. Rollback and cancel only log
 * and change nothing.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantOperationService;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class SetTenantTimeZoneTask implements Subtask {

    /**
     * Built once and shared by every instance. Only OceanBaseException is retried, with up to 5
     * attempts and a fixed 15-second wait, so a failing call waits about 60 seconds in all before
     * giving up.
     */
    private static final Retryer<Void> RETRYER = RetryerBuilder.<Void>newBuilder()
            .retryIfExceptionOfType(OceanBaseException.class)
            .withWaitStrategy(WaitStrategies.fixedWait(15, TimeUnit.SECONDS))
            .withStopStrategy(StopStrategies.stopAfterAttempt(5))
            .build();

    @Override
    public String getName() {
        return "Set tenant time zone";
    }

    @Override
    public int getDefaultTimeout() {
        return 1200;
    }

    @Override
    public Context run(Context context) {
        Long tenantId = context.getLong(ContextKey.TENANT_ID);
        String timeZone = context.get(ContextKey.TIME_ZONE);
        // Both keys are required, and the task fails here before any call to the service if either
        // is absent.
        Validate.notNull(tenantId, "tenantId should not be null");
        Validate.notNull(timeZone, "timeZone should not be null");
        setTimeZone(tenantId, timeZone);
        return context;
    }

    protected void setTimeZone(Long tenantId, String timeZone) {
        TenantOperationService tenantOperationService = BeanUtils.getBean(TenantOperationService.class);
        try {
            RETRYER.call(() -> {
                tenantOperationService.setTimeZone(tenantId, timeZone);
                return null;
            });
        } catch (ExecutionException | RetryException e) {
            log.error("set tenant time zone failed, tenantId={}, timeZone={}", tenantId, timeZone, e);
            throw new IllegalStateException("set tenant time zone failed, tenantId=" + tenantId, e);
        }
    }

    @Override
    public Context rollback(Context c) {
        log.info("do nothing when rollback");
        return c;
    }

    @Override
    public void cancel() {
        log.info("do nothing when cancel");
    }
}
