/*
 * Supports changing a standby tenant's recovery delay: it validates a requested delay, fills in
 * the current delay when none is given, and builds the input that changes the log restore source.
 * Validation checks the delay against the standby entity and, for a positive delay only, reads the
 * live tenant's protection mode from its cluster. resolveRecoveryDelaySeconds reads the standby's
 * current restore source and converts its delay to seconds. buildChangeInput chooses one of two
 * sources. A network source uses the primary's access points and a stored credential for the user
 * named in the current source. A log-backup source uses the primary's backup storage. The delay is
 * set on whichever input is built.
 */
package com.veldevel.ocp.obops.internal.tenant.helper;

import static com.veldevel.ocp.core.util.ExceptionUtils.require;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.executor.internal.util.LogMaskUtils;
import com.veldevel.ocp.obops.internal.tenant.component.TenantBackupHelper;
import com.veldevel.ocp.obops.tenant.StandbyRecoveryDelayInputBuilder;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.util.StandbyRecoveryDelayUtils;
import com.veldevel.ocp.obops.tenant.util.TenantValidateUtils;
import com.veldevel.ocp.obops.util.BackupUtils;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import jakarta.annotation.Resource;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class StandbyRecoveryDelayHelper implements StandbyRecoveryDelayInputBuilder {

    @Resource
    private UserObOperatorFactory obOperatorFactory;
    @Resource
    private ObAccessorFactory obAccessorFactory;
    @Resource
    private TenantBackupHelper tenantBackupHelper;
    @Resource
    private CredentialService credentialService;

    /**
     * Uses the standby's current primary and log transport mode as the targets.
     */
    public void validate(ObTenantEntity standby, Long recoveryDelaySeconds) {
        validate(standby, standby.getPrimaryTenant(), standby.getLogTransportMode(), recoveryDelaySeconds);
    }

    public void validate(ObTenantEntity standby, ObTenantEntity targetPrimary, LogTransportMode targetMode,
            Long recoveryDelaySeconds) {
        StandbyRecoveryDelayUtils.validateModification(standby, recoveryDelaySeconds);
        // Only a positive delay leads to the cluster lookup and primary check below; zero needs
        // neither.
        if (recoveryDelaySeconds > 0) {
            TenantOperator tenantOperator = obOperatorFactory.createTenantOperator(standby.getClusterId());
            ObTenant obTenant = tenantOperator.getTenant(standby.getObTenantId());
            // The protection mode comes from the live tenant on the standby cluster, not from the
            // metadb entity.
            StandbyRecoveryDelayUtils.validateProtectionMode(obTenant.getProtectionMode());
            // For NETWORK mode, target primary must be found
            require(!LogTransportMode.NETWORK.equals(targetMode) || targetPrimary != null,
                    ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND, standby.getName());
        }
    }

    /**
     * True when the primary's cluster reports a log backup task in progress for that tenant.
     */
    public boolean isPrimaryLogBackupOn(ObTenantEntity primary) {
        TenantOperator primaryOperator = obOperatorFactory.createTenantOperator(primary.getClusterId());
        return primaryOperator.getDoingLogBackupTask(primary.getObTenantId()).isPresent();
    }

    /**
     * An explicit request is returned unchanged. Otherwise the delay is read from the standby
     * cluster, or null is returned when the cluster version cannot set a delay.
     */
    public Long resolveRecoveryDelaySeconds(ObTenantEntity standby, Long requestedRecoveryDelaySeconds) {
        if (requestedRecoveryDelaySeconds != null) {
            return requestedRecoveryDelaySeconds;
        }
        if (!TenantValidateUtils.versionSupportStandbyRecoveryDelay(standby.getObCluster().getObVersion())) {
            // The current version does not support recovery delay setting
            return null;
        }
        boolean hasRestoreSource;
        ObLogRestoreSource restoreSource;
        // A failed read is logged and rethrown as the query-failed error, and a null source fails
        // the require below with the same code. Callers therefore see one error for both cases.
        try {
            TenantOperator tenantOperator = obOperatorFactory.createTenantOperator(standby.getClusterId());
            restoreSource = tenantOperator.getLogRestoreSource(standby.getObTenantId());
            hasRestoreSource = restoreSource != null;
        } catch (Exception ex) {
            log.warn("Failed to resolve recovery delay for standby tenant {}", standby.getName(), ex);
            throw ErrorCodes.OB_STANDBY_RECOVERY_DELAY_QUERY_FAILED.exception(standby.getName());
        }
        require(hasRestoreSource, ErrorCodes.OB_STANDBY_RECOVERY_DELAY_QUERY_FAILED, standby.getName());

        // Example: 90,000,000 becomes 90; 1,500,000 becomes 1 because integer division truncates;
        // a negative value is clamped to 0 by Math.max.
        Long recoveryDelay = restoreSource.getRecoveryDelay();
        // A missing recovery delay counts as zero; the value is converted from microseconds to seconds
        return recoveryDelay == null ? 0L : Math.max(recoveryDelay, 0L) / (1000 * 1000);
    }

    /**
     * Both modes need the primary. LOG_BACKUP uses backup storage, and every other mode, null
     * included, takes the network branch.
     */
    public ChangeLogRestoreSourceInput buildChangeInput(ObTenantEntity standby, Long recoveryDelaySeconds) {
        ObTenantEntity primary = standby.getPrimaryTenant();
        require(primary != null, ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND, standby.getName());

        ChangeLogRestoreSourceInput input;
        if (LogTransportMode.LOG_BACKUP.equals(standby.getLogTransportMode())) {
            input = buildLogBackupChangeInput(primary);
        } else {
            input = buildNetworkChangeInput(standby, primary);
        }
        // The delay is set after the branch so both kinds of input carry it, null included.
        input.setRecoveryDelaySeconds(recoveryDelaySeconds);
        // Network inputs are built with a password, so the input is logged only after masking.
        log.info("Built recovery delay change input for tenant {}: {}", standby.getName(),
                LogMaskUtils.mask(input.toString()));
        return input;
    }

    /**
     * Keeps the user the standby already connects with: its name is read from the existing restore
     * source, and stored credentials for that user on the primary supply the password.
     */
    private ChangeLogRestoreSourceInput buildNetworkChangeInput(ObTenantEntity standby, ObTenantEntity primary) {
        TenantOperator standbyOperator = obOperatorFactory.createTenantOperator(standby.getClusterId());
        ObLogRestoreSource restoreSource = standbyOperator.getLogRestoreSource(standby.getObTenantId());

        require(restoreSource != null && restoreSource.getServiceValue() != null,
                ErrorCodes.OB_STANDBY_TENANT_INNER_CHECK_FAILED, standby.getName(), "log restore source not found");
        String username = restoreSource.getServiceValue().getUsername();
        List<Credential> credentials = credentialService.listCredentials(
                SearchCredentialParam.ob(primary.getObCluster().getName(), primary.getName(), username));
        // With no stored credential the error names both the standby and the user.
        require(CollectionUtils.isNotEmpty(credentials), ErrorCodes.OB_STANDBY_TENANT_MISSING_READONLY_USER_CREDENTIAL,
                standby.getName(), username);

        StandbyAccessor primaryAccessor = obAccessorFactory.createStandbyAccessor(primary.getId());
        List<ObAccessPoint> accessPointList = primaryAccessor.getTenantAccessPoint();

        // Only the first credential is used when several match, combined with the primary's
        // current access point list.
        return StandbyRecoveryDelayUtils.buildNetworkChangeInput(
                primary.getName(), username,
                credentials.get(0).getObJdbcSecret().getPassword(), accessPointList);
    }

    /**
     * The configured log backup config comes first; the config parsed from the tenant's inner
     * settings is used only when it is absent.
     */
    private ChangeLogRestoreSourceInput buildLogBackupChangeInput(ObTenantEntity primary) {
        BackupConfig backupConfig = tenantBackupHelper.getLogBackupConfig(primary.getId()).orElse(null);
        if (backupConfig == null) {
            // Fall back to the inner log backup config
            backupConfig = tenantBackupHelper.parseInnerLogBackupConfig(primary.getId()).orElse(null);
        }
        require(backupConfig != null, ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET, primary.getName());
        // Only the right element of the formatted pair is passed to the builder.
        Pair<String, String> backupStorage = BackupUtils.formatBackupStorage(backupConfig);
        return StandbyRecoveryDelayUtils.buildLogBackupChangeInput(primary.getName(), backupStorage.getRight());
    }
}
