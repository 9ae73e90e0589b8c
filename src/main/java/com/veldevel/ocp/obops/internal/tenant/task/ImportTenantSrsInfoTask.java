/*
 * Subtask that loads a tenant's metadb record and passes it to
 * TenantOperationService.importSrsInfo; CLUSTER_ID and TENANT_ID must both be in the Context, and
 * rollback and cancel only log.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantOperationService;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class ImportTenantSrsInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Import tenant srs info";
    }

    @Override
    public int getDefaultTimeout() {
        return 1500;
    }

    @Override
    public Context run(Context c) {
        Long clusterId = c.getLong(ContextKey.CLUSTER_ID);
        Long tenantId = c.getLong(ContextKey.TENANT_ID);
        // Validate.notNull throws NullPointerException with the given message, so a missing id
        // fails the task before any lookup.
        Validate.notNull(clusterId, "clusterId should not be null");
        Validate.notNull(tenantId, "tenantId should not be null");

        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        TenantOperationService tenantOperationService = BeanUtils.getBean(TenantOperationService.class);

        // Only tenantId selects the tenant here; the cluster id is validated but not passed on.
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        tenantOperationService.importSrsInfo(tenant);
        return c;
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
