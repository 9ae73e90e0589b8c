package com.veldevel.ocp.obops.internal.tenant.task;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.internal.util.LogMaskUtils;
import com.veldevel.ocp.obops.internal.tenant.component.TenantBackupHelper;
import com.veldevel.ocp.obops.internal.tenant.helper.StandbyRecoveryDelayHelper;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.util.BackupUtils;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.task.util.BackupConfigContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class UpdateLogRestoreSourceTask implements Subtask {

    /**
     * Set by cancel(), which may run on a different thread from run, and read at the start of each
     * poll in watAllLogStreamSyncOk; once it is true, the next poll throws and the wait ends.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Update log restore source";
    }

    @Override
    public int getDefaultTimeout() {
        return 15 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getLongValue(ctx, ContextKey.TENANT_ID, ContextKey.TENANT_IDS);
        String mapJson = ContextUtils.getContextValue(ctx, ContextKey.TENANT_ID_RESTORE_TARGET_MAP_JSON);
        // The map is keyed by the tenant being repointed; for example, a map of 1001 to 2002 with
        // tenant 1001 makes tenant 2002 the new source.
        Map<Long, Long> tenantId2RestoreTarget = MapUtils.toMap(mapJson, Long.class, Long.class);
        Long targetTenantId = tenantId2RestoreTarget.get(tenantId);
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        ObTenantEntity sourceTenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        ObTenantEntity targetTenant = tenantDaoManager.nullSafeGetTenant(targetTenantId);
        log.info("Begin to update tenant {} restore resource to tenant {}", sourceTenant.getName(),
                targetTenant.getName());
        // Enum.valueOf needs the context string to match a constant name exactly, so any other
        // string throws here before anything is changed.
        LogTransportMode logTransportMode = LogTransportMode.valueOf(ctx.get(
                ContextKey.LOG_TRANSPORT_MODE.getValue()));
        ChangeLogRestoreSourceInput input;
        // Every mode other than LOG_BACKUP takes the network path, and that input always carries
        // NETWORK.
        if (LogTransportMode.LOG_BACKUP.equals(logTransportMode)) {
            input = buildLogBackupChangeInput(ctx, targetTenant);
        } else {
            String username = ContextUtils.getContextValue(ctx, ContextKey.STANDBY_TENANT_READONLY_USERNAME);
            String password = ContextUtils.getContextValue(ctx, ContextKey.STANDBY_TENANT_READONLY_PASSWORD);
            input = buildNetworkChangeInput(targetTenant, username, password);
        }
        Long operationTenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        // When the repointed tenant is not the operation's own TENANT_ID, the helper resolves the
        // delay for the source tenant. Otherwise a context value is used only if present, and with
        // neither the input's delay stays unset.
        if (!tenantId.equals(operationTenantId)) {
            StandbyRecoveryDelayHelper recoveryDelayHelper = BeanUtils.getBean(
                    StandbyRecoveryDelayHelper.class);
            input.setRecoveryDelaySeconds(recoveryDelayHelper.resolveRecoveryDelaySeconds(sourceTenant, null));
        } else if (ctx.contains(ContextKey.RECOVERY_DELAY_SECONDS)) {
            input.setRecoveryDelaySeconds(ContextUtils.getContextLongValue(ctx, ContextKey.RECOVERY_DELAY_SECONDS));
        }
        // Masked because in network mode the input holds the primary tenant's password.
        log.info("Change tenant {} restore source to {}", sourceTenant.getName(), LogMaskUtils.mask(input.toString()));
        ObAccessorFactory obAccessorFactory = Beans.obAccessorFactory();
        // This accessor targets the tenant being repointed, while buildNetworkChangeInput opens
        // one on the target tenant only to read its access points.
        StandbyAccessor standbyAccessor = obAccessorFactory.createStandbyAccessor(tenantId);
        standbyAccessor.changeLogRestoreSource(input);
        // Metadata is written only after changeLogRestoreSource returns, so a change that throws
        // leaves the stored primary tenant and transport mode as they were.
        tenantDaoManager.updatePrimaryTenant(tenantId, targetTenant);
        log.info("Success set tenant {} primary tenant id {}", sourceTenant.getName(), targetTenant.getId());
        tenantDaoManager.updateLogTransportMode(tenantId, logTransportMode);
        log.info("Success to update log transport mode, tenant id {}", tenantId);
        if (ObSdkUtils.versionAfter(sourceTenant.getObCluster().getObVersion(), "4.2.0.0")) {
            watAllLogStreamSyncOk(sourceTenant);
        }
        log.info("Success to change tenant {} restore source to {}", sourceTenant.getName(),
                LogMaskUtils.mask(input.toString()));
        return ctx;
    }

    /**
     * Access points are read live from the target tenant, and the username and password are copied
     * as given, with no checks here.
     */
    private ChangeLogRestoreSourceInput buildNetworkChangeInput(ObTenantEntity targetTenant,
            String username, String password) {
        ObAccessorFactory obAccessorFactory = Beans.obAccessorFactory();
        StandbyAccessor standbyAccessor = obAccessorFactory.createStandbyAccessor(targetTenant.getId());
        List<ObAccessPoint> accessPointList = standbyAccessor.getTenantAccessPoint();
        ChangeLogRestoreSourceInput input = new ChangeLogRestoreSourceInput();
        input.setLogTransportMode(LogTransportMode.NETWORK);
        input.setPrimaryTenant(targetTenant.getName());
        input.setPrimaryUsername(username);
        input.setAccessPointList(accessPointList);
        input.setPrimaryPassword(password);
        return input;
    }

    private ChangeLogRestoreSourceInput buildLogBackupChangeInput(Context context, ObTenantEntity targetTenant) {
        BackupConfig backupConfig;
        // A backup config in the context under either key takes priority. Only when both keys are
        // absent is the target tenant's stored log backup config used, and if that is missing too
        // the task fails with OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET naming the target.
        if (context.get(ContextKey.LOG_BACKUP_CONFIG_JSON) != null
                || context.get(ContextKey.BACKUP_CONFIG_JSON) != null) {
            backupConfig = BackupConfigContextUtils.getLogBackupConfig(context);
        } else {
            TenantBackupHelper tenantBackupHelper = BeanUtils.getBean(TenantBackupHelper.class);
            backupConfig = tenantBackupHelper.getLogBackupConfig(targetTenant.getId())
                    .orElse(null);
            ExceptionUtils.require(backupConfig != null,
                    ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET, targetTenant.getName());
        }
        // Custom storage is formatted from the config alone; otherwise the target tenant is passed
        // as well. Only the right element of the pair is used, as the log backup URL, and an empty
        // one fails as an illegal logBackupUrl argument.
        Pair<String, String> backupStorage = backupConfig.isUseCustomStorage()
                ? BackupUtils.formatRestoreBackupStorage(backupConfig)
                : BackupUtils.formatRestoreBackupStorage(backupConfig, targetTenant);
        ExceptionUtils.require(StringUtils.isNotEmpty(backupStorage.getRight()), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "logBackupUrl");
        ChangeLogRestoreSourceInput input = new ChangeLogRestoreSourceInput();
        input.setLogTransportMode(LogTransportMode.LOG_BACKUP);
        input.setPrimaryTenant(targetTenant.getName());
        input.setLogBackupUrl(backupStorage.getRight());
        return input;
    }

    /**
     * Queries the cluster by the tenant's in-cluster id until no log stream reports an abnormal
     * sync status; an empty status list counts as done. The predicate passes each poll's boolean
     * straight through, and 10 and 80 set the retryer's limits.
     */
    private void watAllLogStreamSyncOk(ObTenantEntity tenant) {
        TenantOperator tenantOperator = Beans.systemObOperatorFactory()
                .createTenantOperator(tenant.getClusterId());
        Retry.executeUntilWithLimit(() -> {
            // Checked before each query, so a cancel ends the wait at the next poll instead of
            // running out the retry limit.
            if (cancel.get()) {
                throw new RuntimeException("Task was cancelled");
            }
            List<ObLsLogRestoreStatus> restoreStatus = tenantOperator.getLogRestoreStatus(tenant.getObTenantId());
            List<ObLsLogRestoreStatus> abnormal = restoreStatus.stream().filter(l -> !l.getSyncStatus().isNormal())
                    .collect(Collectors.toList());
            log.warn("There already have abnormal log stream restore status:{}", abnormal);
            return CollectionUtils.isEmpty(abnormal);
        }, success -> success, 10, 80);
    }

    @Override
    public Context rollback(Context ctx) {
        // There is no undo: the changed restore source and the metadata written in run stay in
        // place.
        return ctx;
    }

    @Override
    public void cancel() {
        cancel.set(true);
    }

    @Override
    public boolean prohibitSkip() {
        return true;
    }

}
