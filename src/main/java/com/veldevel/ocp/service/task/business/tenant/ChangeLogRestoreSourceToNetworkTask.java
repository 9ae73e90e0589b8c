package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * After a restore the standby (TENANT_ID) reads its primary's log backup; this switches it to
 * fetching the log of PRIMARY_TENANT_ID over the network with the read-only login of the context.
 */
@Slf4j
public class ChangeLogRestoreSourceToNetworkTask implements Subtask {

    @Override
    public String getName() {
        return "Change log restore source to network";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity standby = TenantTaskUtils.tenant(ctx);
        ObTenantEntity primary = Beans.tenantDaoManager().nullSafeGetTenant(ctx.getLong(ContextKey.PRIMARY_TENANT_ID));
        Beans.obAccessorFactory().createStandbyAccessor(standby.getId())
                .changeLogRestoreSource(TenantTaskUtils.networkSource(ctx, primary));
        Beans.tenantDaoManager().updateLogTransportMode(standby.getId(), LogTransportMode.NETWORK);
        log.info("Tenant {} fetches log of {} over the network now", standby.getName(), primary.getName());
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
