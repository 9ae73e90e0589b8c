/*
 * Loads the tenant of PRIMARY_TENANT_ID, asks StandbyRecoveryDelayHelper whether its log backup is
 * on, and passes the result to ExceptionUtils.require with the primary's name for the error
 * message. The step changes nothing, so rollback and cancel have nothing to undo.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.internal.tenant.helper.StandbyRecoveryDelayHelper;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * A standby that replays with a delay may need log its primary no longer keeps online: fails
 * unless PRIMARY_TENANT_ID runs a log backup.
 */
@Slf4j
public class CheckPrimaryTenantLogBackupTask implements Subtask {

    @Override
    public String getName() {
        return "Check primary tenant log backup";
    }

    @Override
    public int getDefaultTimeout() {
        // One check with no polling, so a short timeout is enough.
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity primary = Beans.tenantDaoManager().nullSafeGetTenant(ctx.getLong(ContextKey.PRIMARY_TENANT_ID));
        boolean on = BeanUtils.getBean(StandbyRecoveryDelayHelper.class).isPrimaryLogBackupOn(primary);
        ExceptionUtils.require(on, ErrorCodes.OB_STANDBY_RECOVERY_DELAY_LOG_BACKUP_NOT_ON, primary.getName());
        // Reached only after require has accepted on as true.
        log.info("Log backup of primary tenant {} is on", primary.getName());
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
