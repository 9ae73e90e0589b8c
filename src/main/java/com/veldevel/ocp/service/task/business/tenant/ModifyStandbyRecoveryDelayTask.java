/*
 * Sets the standby's replay delay in one call with no waiting. StandbyRecoveryDelayHelper builds a
 * change-log-restore-source input from the standby entity and the delay, and the standby accessor
 * of that tenant applies it. Rollback and cancel do nothing, so an applied delay stays in place if
 * a later step fails.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.internal.tenant.helper.StandbyRecoveryDelayHelper;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Sets the replay delay of the standby (TENANT_ID) to RECOVERY_DELAY_SECONDS by setting its current
 * log restore source again with the delay.
 */
@Slf4j
public class ModifyStandbyRecoveryDelayTask implements Subtask {

    @Override
    public String getName() {
        return "Modify standby recovery delay";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity standby = TenantTaskUtils.tenant(ctx);
        // The delay is in seconds and is passed to the helper unchanged.
        Long delaySeconds = ctx.getLong(ContextKey.RECOVERY_DELAY_SECONDS);
        ChangeLogRestoreSourceInput input = BeanUtils.getBean(StandbyRecoveryDelayHelper.class)
                .buildChangeInput(standby, delaySeconds);
        // The accessor is created from the standby's metadb id, not from its id inside the
        // cluster.
        Beans.obAccessorFactory().createStandbyAccessor(standby.getId()).changeLogRestoreSource(input);
        log.info("Recovery delay of tenant {} set to {} s", standby.getName(), delaySeconds);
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
