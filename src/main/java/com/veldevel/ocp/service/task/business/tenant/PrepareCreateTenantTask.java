/*
 * Guards tenant creation. Run checks that the metadb row of TENANT_ID is still CREATING and that
 * the cluster's sys tenant knows no tenant of that name, and fails otherwise. It changes nothing.
 * Rollback deletes the credentials found for the new tenant's cluster and name, then the metadb
 * row itself.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.param.DeleteCredentialParam;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Checks that the tenant row of TENANT_ID is still CREATING and that its cluster has no tenant of
 * that name. Rollback removes the row and the credentials stored for the new tenant.
 */
@Slf4j
public class PrepareCreateTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare create tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(ctx.getLong(ContextKey.TENANT_ID));
        // A row in any other status fails with a status error that names the tenant and its
        // current status.
        ExceptionUtils.require(tenant.getStatus() == TenantStatus.CREATING, ErrorCodes.OB_TENANT_STATUS_NOT_NORMAL,
                tenant.getName(), tenant.getStatus());
        // The sys tenant operator looks the tenant up by name; null means the name is still free
        // in the cluster.
        ExceptionUtils.require(TenantTaskUtils.sysTenantOperator(tenant).getTenant(tenant.getName()) == null,
                ErrorCodes.OB_TENANT_NAME_EXIST, tenant.getObCluster().getName(), tenant.getName());
        log.info("Tenant {} is ready to be created in cluster {}", tenant.getName(), tenant.getObCluster().getName());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // getTenant returns an Optional, so a row that is already gone makes rollback a no-op and
        // a repeated rollback does not fail.
        Beans.tenantDaoManager().getTenant(ctx.getLong(ContextKey.TENANT_ID)).ifPresent(tenant -> {
            List<Credential> credentials = Beans.credentialService().listCredentials(
                    SearchCredentialParam.ob(tenant.getObCluster().getName(), tenant.getName(), null));
            // An empty result skips the batch delete call entirely.
            if (!credentials.isEmpty()) {
                DeleteCredentialParam param = new DeleteCredentialParam();
                param.setCredentialIdList(credentials.stream().map(Credential::getId).collect(Collectors.toList()));
                Beans.credentialService().batchDeleteCredential(param);
            }
            Beans.tenantDaoManager().deleteTenant(tenant);
            log.warn("Removed tenant {} from metadb", tenant.getName());
        });
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
