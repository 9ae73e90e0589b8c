/*
 * Creates a new tenant as a clone of a source tenant and records the result in the metadata. run
 * creates a unit config, builds a resource pool name from it and issues the clone command. It then
 * polls the cluster until the clone job is no longer reported in progress, and checks the history
 * record for a success status. Only after that does it store the new OB tenant id, update
 * multi-cluster tables when they apply, set the source tenant back to NORMAL and report a cluster
 * resource change. The unit config and pool names go into the context as soon as they are known,
 * so rollback can clean up even if run stopped part way.
 */
package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.common.lang.pattern.InterruptibleRetryer;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.McObTenantOperationAdapter;
import com.veldevel.ocp.obops.helper.OcpCacheHelper;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantOperationService;
import com.veldevel.ocp.obops.tenant.param.CreateResourcePoolParam;
import com.veldevel.ocp.obsdk.enums.TenantCloneJobStatus;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;
import com.veldevel.ocp.obsdk.operator.tenant.model.CloneTenantInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantCloneProgress;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;

@Slf4j
public class CloneTenantTask implements Subtask {

    /**
     * The number of progress polls handed to the retryer, together with waitPeriod as the period
     * between polls. The warning logged after a failed wait reports this same count.
     */
    private int waitTimes = 300;

    private int waitPeriod = 10;

    @Override
    public String getName() {
        return "Clone ob tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        Long clonedTenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        ObTenantEntity clonedTenantEntity = tenantDaoManager.nullSafeGetTenant(clonedTenantId);
        String clonedTenantName = clonedTenantEntity.getName();
        Long sourceTenantId = ContextUtils.getContextLongValue(ctx, ContextKey.SOURCE_TENANT_ID);
        ObTenantEntity sourceTenantEntity = tenantDaoManager.nullSafeGetTenant(sourceTenantId);
        String sourceTenantName = sourceTenantEntity.getName();
        // cloneTenant returns the new tenant as reported by the clone command, and its name and OB
        // tenant id drive the polling that follows.
        ObTenant obTenant = cloneTenant(ctx, sourceTenantName, clonedTenantName);
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        boolean tenantCloneSuccess = waitCloneTenantFinish(clusterId, obTenant);
        // The wait result is checked here against the clone-failed error code, before any metadata
        // is written.
        ExceptionUtils.unExpected(tenantCloneSuccess, ErrorCodes.OB_TENANT_CLONE_FAILED,
                new Object[] {sourceTenantName});
        // The OB tenant id exists only once the clone has finished, so the metadata row is saved
        // only after the wait succeeds.
        clonedTenantEntity.setObTenantId(obTenant.getTenantId());
        ObTenantEntity entity = tenantDaoManager.saveTenant(clonedTenantEntity);
        log.info("Success update clone tenant {} obTenantId to {}.", clonedTenantName, obTenant.getTenantId());
        saveMcTenantInfo(entity);
        // The source tenant's status is set to NORMAL only after the clone has been confirmed and
        // its metadata saved.
        tenantDaoManager.updateStatus(sourceTenantId, TenantStatus.NORMAL);
        log.info("Success update source tenant {} status to normal.", sourceTenantName);
        BeanUtils.getBean(OcpCacheHelper.class).clusterResourceChanged(clusterId, clonedTenantId);
        log.info("Clone tenant success.");
        return ctx;
    }

    private void saveMcTenantInfo(ObTenantEntity entity) {
        OcpClusterProperty ocpClusterProperty = Beans.ocpClusterProperty();
        // Multi-cluster tables are updated only when that mode is enabled and the cluster's OB
        // version is after 4.2.0.0. Otherwise this method does nothing.
        if (ocpClusterProperty.isMultiClusterModeEnabled() && ObSdkUtils.versionAfter(
                entity.getObCluster().getObVersion(), "4.2.0.0")) {
            McObTenantOperationAdapter mcObTenantOperationAdapter = Beans.mcObTenantOperationAdapter();
            mcObTenantOperationAdapter.updateObTenantId(entity);
            mcObTenantOperationAdapter.updateUnitInfo(entity);
            log.info("Success to update ob tenant id and unit info in mc tables.");
        }
    }

    private ObTenant cloneTenant(Context ctx, String sourceTenantName, String clonedTenantName) {
        // The unit spec name is taken directly from the context, and the unit config is created
        // for the cloned tenant's name in the zone "allZone".
        String unitSpecName = ctx.get(ContextKey.UNIT_SPEC_NAME);
        log.info("Begin to clone tenant {}, new tenant name is {}, unit spec is {}.",
                sourceTenantName, clonedTenantName, unitSpecName);
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
        TenantOperator operator = userObOperatorFactory.createTenantOperator(clusterId);
        CreateResourcePoolParam param = CreateResourcePoolParam.builder()
                .tenantName(clonedTenantName)
                .unitSpecName(unitSpecName)
                .zoneName("allZone")
                .build();
        ResourcePoolService resourcePoolService = Beans.resourcePoolService();
        ObUnitConfig unitConfig = resourcePoolService.createUnitConfig(clusterId, param);
        String unitConfigName = unitConfig.getName();
        // The unit config name is stored before the clone command runs, so rollback can delete the
        // config even if the clone fails.
        ctx.put(ContextKey.UNIT_CONFIG_NAME, unitConfigName);
        log.info("Create unit config:{} success.", unitConfigName);
        // reuse the random suffix of the unit config name for the resource pool name
        String randomStr = unitConfigName.substring(unitConfigName.lastIndexOf('_') + 1);
        String resourcePoolName = "pool_" + clonedTenantName + "_allZone_"
                + randomStr;
        // The pool name is recorded before the clone command, which is given this name, so
        // rollback can delete the pool by the same name.
        ctx.put(ContextKey.RESOURCE_POOL_NAME, resourcePoolName);
        log.info("Will use {} as resource pool name to clone tenant.", resourcePoolName);
        CloneTenantInput cloneTenantInput = CloneTenantInput.builder()
                .sourceTenantName(sourceTenantName)
                .clonedTenantName(clonedTenantName)
                .unitConfigName(unitConfigName)
                .resourcePoolName(resourcePoolName)
                .build();
        ObTenant obTenant = operator.cloneTenant(cloneTenantInput);
        log.info("Clone tenant command execute finish, new tenant is: {}.", obTenant);
        return obTenant;
    }

    private boolean waitCloneTenantFinish(Long clusterId, ObTenant clonedTenant) {
        UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
        TenantOperator operator = userObOperatorFactory.createTenantOperator(clusterId);
        // Each poll returns false while a progress row exists and true once none is returned. An
        // exception is logged and counted as not finished, so a failed query uses up only one
        // attempt.
        Callable<Boolean> callable = () -> {
            try {
                String cloneTenantName = clonedTenant.getTenantName();
                Long cloneObTenantId = clonedTenant.getTenantId();
                TenantCloneProgress tenantCloneProgress = operator.getTenantCloneProgress(
                        cloneTenantName, cloneObTenantId);
                if (tenantCloneProgress != null) {
                    log.info("Tenant clone job is not finish, clone job id is {}, current status is {}",
                            tenantCloneProgress.getCloneJobId(), tenantCloneProgress.getStatus());
                    return false;
                } else {
                    log.info("Tenant clone job is finish.");
                    return true;
                }
            } catch (Exception ex) {
                log.info("Exception occurs when check tenant clone finish.", ex);
                return false;
            }
        };
        // The retryer's last result decides the outcome. A false result means the job still showed
        // progress, or the query kept failing, through every attempt.
        Boolean tenantCloneJobFinish = InterruptibleRetryer.callWithLastResult(callable, waitPeriod, waitTimes);
        if (!tenantCloneJobFinish) {
            log.warn("After {} times retries, tenant clone job is not finish.", waitTimes);
            return false;
        }
        // A job that has stopped reporting progress is not necessarily successful, so the history
        // record is read. A missing record gives false, and only the CLONE_SYS_SUCCESS status
        // counts as success.
        TenantCloneProgress tenantCloneHistory = operator.getTenantCloneHistory(
                clonedTenant.getTenantName(), clonedTenant.getTenantId());
        if (tenantCloneHistory == null) {
            log.warn("Tenant clone job is finish, but can not find record in DBA_OB_CLONE_HISTORY.");
            return false;
        }
        log.info("Tenant clone job: job_id {}, status {}, trace_id {}",
                tenantCloneHistory.getCloneJobId(), tenantCloneHistory.getStatus(), tenantCloneHistory.getTraceId());
        return TenantCloneJobStatus.CLONE_SYS_SUCCESS.equals(tenantCloneHistory.getStatus());
    }

    @Override
    public Context rollback(Context ctx) {
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        Long clonedTenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        ObTenantEntity clonedTenantEntity = tenantDaoManager.nullSafeGetTenant(clonedTenantId);
        String clonedTenantName = clonedTenantEntity.getName();
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
        ObOperator operator = userObOperatorFactory.createObOperator(clusterId);
        TenantOperator tenantOperator = operator.tenant();
        try {
            // The clone job is cancelled first. A failure here, for example when no job is
            // running, is logged and ignored so the cleanup continues.
            tenantOperator.cancelCloneTenant(clonedTenantName);
            log.info("Cancel clone tenant job success.");
        } catch (Exception ex) {
            log.info("try cancel clone tenant failed, maybe no need to cancel. "
                    + "The exception message is: {}", ex.getMessage());
        }
        // delete new tenant
        ObTenant obTenant = tenantOperator.getTenant(clonedTenantName);
        // The tenant is dropped only if the cluster reports it. A failure while dropping it is not
        // caught, so rollback ends before the pool and unit config are deleted.
        if (obTenant != null) {
            log.info("The new tenant {} already been cloned, drop it now.", clonedTenantName);
            TenantOperationService tenantOperationService = Beans.tenantOperationService();
            tenantOperationService.deleteObTenant(clusterId, clonedTenantName);
            log.info("Success to drop tenant {}.", clonedTenantName);
        }
        // The pool is deleted before the unit config, because the tenant uses the pool and the
        // pool refers to the unit config. An empty or missing context value means cloneTenant
        // never reached that step, so nothing is deleted for it.
        String resourcePoolName = ContextUtils.getContextValue(ctx, ContextKey.RESOURCE_POOL_NAME);
        if (StringUtils.isNotEmpty(resourcePoolName)) {
            try {
                operator.resource().deleteResourcePool(resourcePoolName);
                log.info("Delete resource pool {} success.", resourcePoolName);
            } catch (Exception ex) {
                // Pool and unit config deletion failures are only logged, so rollback still
                // returns the context.
                log.info("Delete resource pool {} failed, error message: {}", resourcePoolName, ex.getMessage());
            }
        }
        String unitConfigName = ContextUtils.getContextValue(ctx, ContextKey.UNIT_CONFIG_NAME);
        if (StringUtils.isNotEmpty(unitConfigName)) {
            try {
                operator.resource().deleteUnitConfig(unitConfigName);
                log.info("Delete resource unit config {} success.", unitConfigName);
            } catch (Exception ex) {
                log.warn("Delete resource unit config {} failed, error message: {}", unitConfigName, ex.getMessage());
            }
        }
        return ctx;
    }

    @Override
    public void cancel() {

    }

}
