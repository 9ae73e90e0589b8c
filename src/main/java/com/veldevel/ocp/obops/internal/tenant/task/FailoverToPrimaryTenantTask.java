/*
 * Subtask that promotes a standby tenant to primary. run first reads the tenant's role through a
 * system operator and returns at once if it is already PRIMARY, so a repeated run does not fail
 * over twice. Otherwise it issues failoverToPrimary through the tenant's own accessor and polls
 * the role until PRIMARY. It then clears the tenant's service name in metadb (and, in
 * multi-cluster mode, on the leader OCP) and publishes a cluster cache refresh event. Rollback is
 * prohibited and is a no-op.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.common.lang.pattern.InterruptibleRetryer;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FailoverToPrimaryTenantTask implements Subtask {

    private static final String TASK_NAME = "Failover to primary tenant";

    /**
     * waitTimes and waitPeriod are handed to InterruptibleRetryer in waitForFailoverFinish and
     * together bound how long the role is polled after the failover command.
     */
    private int waitTimes = 30;
    private int waitPeriod = 10;

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        ObTenantEntity entity = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);

        ObOperator operator = Beans.systemObOperatorFactory().createObOperator(clusterId);
        // The role is looked up by the OB tenant id stored on the metadb entity, not by the metadb
        // tenantId.
        ObTenant obTenant = operator.tenant().getTenant(entity.getObTenantId());
        if (TenantRole.PRIMARY.equals(obTenant.getTenantRole())) {
            log.info("Tenant {} is already primary tenant, no need to failover.", entity.getName());
            return ctx;
        }

        log.info("Begin to failover to primary tenant, new primary tenant: {}", entity.getName());

        ObAccessor obAccessor = Beans.obAccessorFactory().createObAccessor(tenantId);
        // The failover command goes through an accessor bound to the tenant itself, while every
        // role check uses the cluster-level system operator.
        obAccessor.standby().failoverToPrimary();

        boolean finishFailover = waitForFailoverFinish(clusterId, tenantId);

        // The wait result is checked here with OB_STANDBY_TENANT_FAILOVER_FAILED and the tenant
        // name, before any service name or cache is changed.
        ExceptionUtils.unExpected(finishFailover, ErrorCodes.OB_STANDBY_TENANT_FAILOVER_FAILED, entity.getName());
        log.info("Tenant {} failover to primary tenant successful.", entity.getName());

        // reset service name for synchronize service name
        Beans.tenantDaoManager().updateServiceName(tenantId, null, null);

        // update mc ob tenant's service from leader ocp
        if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            // In multi-cluster mode the leader OCP also gets the service-name reset, keyed by this
            // OCP cluster's id and the metadb tenant id.
            updateMcObTenantServiceEmpty(entity);
        }

        log.info("Tenant {} service name was reset to empty.", entity.getName());
        // Other nodes are notified through the distributed publisher, keyed by cluster name, so
        // cached cluster data is reloaded after the role and service name change.
        BeanUtils.getBean(DistributedEventPublisher.class).publishEvent(
                new RefreshClusterCacheEvent(entity.getObCluster().getName()));
        return ctx;
    }

    /**
     * Clears both service name fields for this tenant through the leader's
     * McObTenantOperationManager, scoped to the current OCP cluster id.
     */
    private void updateMcObTenantServiceEmpty(ObTenantEntity entity) {
        McObTenantOperationManager mcObTenantOperationManager = OcpMultiClusterOperationManagers
                .getLeaderMcObTenantOperationManager();
        Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
        mcObTenantOperationManager.updateServiceName(currentOcpClusterId, entity.getId(), null, null);
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean prohibitRollback() {
        // Returning true marks this subtask as not rollbackable; the failover it performs has no
        // reverse step in rollback.
        return true;
    }

    private boolean waitForFailoverFinish(Long clusterId, Long tenantId) {
        ObTenantEntity entity = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
        ObOperator operator = Beans.systemObOperatorFactory().createObOperator(clusterId);
        // Each attempt re-reads the tenant role and yields true once it is PRIMARY, or logs the
        // current role and yields false; the value callWithLastResult returns from these attempts
        // is what run checks as finishFailover.
        Callable<Boolean> callable = () -> {
            ObTenant obTenant = operator.tenant().getTenant(entity.getObTenantId());
            if (TenantRole.PRIMARY.equals(obTenant.getTenantRole())) {
                log.info("Tenant {} failover to primary successful.", entity.getName());
                return true;
            } else {
                log.info("Wait for tenant {} to failover to primary, tenant role is {} now",
                        entity.getName(), obTenant.getTenantRole());
            }
            return false;
        };

        return InterruptibleRetryer.callWithLastResult(callable, waitPeriod, waitTimes);
    }
}
