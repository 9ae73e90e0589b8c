/*
 * Resolves the tenant from its JSON key through the leader's multi-cluster tenant manager. It then
 * runs the shared enableTde against a parameter operator of the tenant's cluster, found by cluster
 * name.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;

import org.apache.commons.lang3.Validate;

/**
 * The multi-cluster form of {@link EnableTenantTdeTask}: runs once per MC_ENABLE_TDE_TENANT_KEYS
 * element (a McTenantKey as JSON), on the tenant's cluster, whichever platform cluster holds it.
 */
public class McEnableTenantTdeTask implements Subtask {

    @Override
    public String getName() {
        return "Enable multi-cluster tenant tde";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public int getRetryCount() {
        return 2;
    }

    @Override
    public Context run(Context c) {
        // The context value is one McTenantKey as JSON, carrying the platform cluster id and
        // tenant id used for the lookup.
        McTenantKey key = JsonUtils.fromJson(c.get(ContextKey.MC_ENABLE_TDE_TENANT_KEYS), McTenantKey.class);
        McObTenant tenant = OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager()
                .getMcObTenant(key.getOcpClusterId(), key.getTenantId());
        // A key with no mc tenant fails with NullPointerException before any parameter is set.
        Validate.notNull(tenant, "multi-cluster tenant %s not found", key);
        // The tde method, KMS credential and KMS host come from the same context keys that
        // EnableTenantTdeTask reads.
        EnableTenantTdeTask.enableTde(BeanUtils.getBean(McObClusterOperatorFactory.class)
                .createObOperator(tenant.getClusterName()).parameter(), tenant.getTenantName(), c);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {
    }

    /**
     * Rollback is prohibited for the same reason as in EnableTenantTdeTask: a tde_method once set
     * is not undone.
     */
    @Override
    public boolean prohibitRollback() {
        return true;
    }
}
