/*
 * Adds a replica of a given type in one zone to a tenant's locality. run reads the tenant id, zone
 * name and replica type from the context and loads the tenant's current locality from its cluster.
 * It derives the target locality with LocalityUtils.scaleOut and applies it by tenant name.
 * Rollback is prohibited, and rollback itself only logs.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.LocalityUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class ScaleOutTenantLocalityTask implements Subtask {

    public String getName() {
        return "Scale out tenant locality";
    }

    public int getDefaultTimeout() {
        return 600;
    }

    public Context run(Context c) {
        Long tenantId = c.getLong(ContextKey.TENANT_ID);
        String zoneName = c.get(ContextKey.ZONE_NAME);
        ReplicaType replicaType = ReplicaType.fromValue(c.get(ContextKey.REPLICA_TYPE));
        // An unrecognized replica type value that yields null stops the task here, before any
        // cluster call.
        Validate.notNull(replicaType, "invalid replica type");

        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        TenantOperator tenantOperator = userObOperatorFactory.createTenantOperator(tenantEntity.getClusterId());
        // The live tenant is fetched by its OB tenant id, so the locality is read from the cluster
        // rather than from stored metadata.
        ObTenant obTenant = tenantOperator.getTenant(tenantEntity.getObTenantId());

        String currentLocality = obTenant.getLocality();
        String targetLocality = LocalityUtils.scaleOut(currentLocality, zoneName, replicaType.getValue());
        // modifyLocality is addressed by the tenant name from the stored entity, not by the OB
        // tenant id used for the read.
        tenantOperator.modifyLocality(tenantEntity.getName(), targetLocality);
        return c;
    }

    public Context rollback(Context c) {
        log.info("do nothing when rollback");
        return c;
    }

    /**
     * Returning true marks this step as one that must not be rolled back, which is consistent with
     * rollback changing nothing.
     */
    public boolean prohibitRollback() {
        return true;
    }

    public void cancel() {

    }
}
