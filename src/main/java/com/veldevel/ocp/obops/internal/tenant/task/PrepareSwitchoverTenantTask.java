/*
 * Checks a planned switchover without writing anything in run. It loads both tenants from the meta
 * database, asks each tenant's own cluster for its live role, obtains an accessor for the standby
 * and then has the primary verify that it can switch to standby; any failed check ends run with an
 * exception. Rollback sets both tenant records to NORMAL.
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
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Verifies, right before a switchover, that PRIMARY_TENANT_ID and STANDBY_TENANT_ID still have
 * their roles in their clusters, that both accept a login and that the primary may switch to
 * standby. Rollback sets both back to NORMAL.
 */
@Slf4j
public class PrepareSwitchoverTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare switchover tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        ObTenantEntity primary = tenantDaoManager.nullSafeGetTenant(
                ContextUtils.getContextLongValue(ctx, ContextKey.PRIMARY_TENANT_ID));
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(
                ContextUtils.getContextLongValue(ctx, ContextKey.STANDBY_TENANT_ID));
        // The role checks run before any tenant connection is attempted, so a tenant whose role
        // changed in its cluster fails here with OB_STANDBY_TENANT_ROLE_INVALID.
        checkRole(primary, TenantRole.PRIMARY);
        checkRole(standby, TenantRole.STANDBY);
        // The returned accessor is not used: the call is made only so that a failure to reach the
        // standby stops the task before the primary is asked.
        Beans.obAccessorFactory().tryGetObAccessor(standby.getId());
        // The switchover check runs on the primary's connection, after the standby has been
        // reached.
        Beans.obAccessorFactory().tryGetObAccessor(primary.getId()).standby().verifySwitchoverToStandby();
        log.info("Tenants {} (primary) and {} (standby) are ready for switchover", primary.getName(),
                standby.getName());
        return ctx;
    }

    /**
     * The role is read through the system operator of the tenant's own cluster, keyed by the
     * cluster-local ob tenant id rather than the meta id. For example, a tenant recorded as
     * primary that its cluster reports as STANDBY fails require, and the error carries the tenant
     * name and STANDBY.
     */
    private void checkRole(ObTenantEntity tenant, TenantRole role) {
        ObTenant obTenant = Beans.systemObOperatorFactory().createTenantOperator(tenant.getClusterId())
                .getTenant(tenant.getObTenantId());
        ExceptionUtils.require(role.equals(obTenant.getTenantRole()), ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID,
                tenant.getName(), obTenant.getTenantRole());
    }

    @Override
    public Context rollback(Context ctx) {
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        // Each id is read from the context again here, so rollback does not depend on anything run
        // stored.
        tenantDaoManager.updateStatus(ContextUtils.getContextLongValue(ctx, ContextKey.PRIMARY_TENANT_ID),
                TenantStatus.NORMAL);
        tenantDaoManager.updateStatus(ContextUtils.getContextLongValue(ctx, ContextKey.STANDBY_TENANT_ID),
                TenantStatus.NORMAL);
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
