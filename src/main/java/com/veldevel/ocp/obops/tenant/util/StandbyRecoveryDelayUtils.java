/*
 * Checks whether a standby tenant's recovery delay may be set, and builds
 * ChangeLogRestoreSourceInput objects for the two log transport modes. validateModification
 * rejects a bad delay, a non-standby role and a too-old version, in that order.
 * validateProtectionMode keeps delays out of strong-sync modes, and the two builders fill only the
 * fields their mode uses.
 */
package com.veldevel.ocp.obops.tenant.util;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import java.util.List;

/**
 * Rules and inputs of the recovery delay (delayed log replay) of a standby tenant.
 */
public final class StandbyRecoveryDelayUtils {

    private StandbyRecoveryDelayUtils() {}

    /** The tenant must be a standby on a version with recovery delay, and the delay not negative. */
    public static void validateModification(ObTenantEntity standby, Long recoveryDelaySeconds) {
        // Checked first, so a null or negative delay fails as an illegal argument before the
        // entity is read; 0 passes, -5 does not.
        ExceptionUtils.illegalArgs(recoveryDelaySeconds != null && recoveryDelaySeconds >= 0,
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "recoveryDelaySeconds");
        ExceptionUtils.require(TenantRole.STANDBY.equals(standby.getRole()), ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID,
                standby.getName(), standby.getRole());
        // The entity must have its cluster loaded, or getObCluster() returns null and this line
        // throws NullPointerException.
        String obVersion = standby.getObCluster().getObVersion();
        ExceptionUtils.require(TenantValidateUtils.versionSupportStandbyRecoveryDelay(obVersion),
                ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID, obVersion,
                TenantValidateUtils.STANDBY_RECOVERY_DELAY_MIN_VERSION);
    }

    /** A delayed standby cannot take part in a strong (synchronous) protection mode. */
    public static void validateProtectionMode(TenantProtectionMode protectionMode) {
        // A null mode passes, and so does any mode whose isInStrongSync() is false.
        ExceptionUtils.require(protectionMode == null || !protectionMode.isInStrongSync(),
                ErrorCodes.OB_STANDBY_PROTECTION_MODE_INVALID, protectionMode);
    }

    public static ChangeLogRestoreSourceInput buildNetworkChangeInput(String primaryTenantName, String username,
            String password, List<ObAccessPoint> accessPointList) {
        // The log backup url is left unset; only the network mode fields are filled.
        ChangeLogRestoreSourceInput input = new ChangeLogRestoreSourceInput();
        input.setLogTransportMode(LogTransportMode.NETWORK);
        input.setPrimaryTenant(primaryTenantName);
        input.setPrimaryUsername(username);
        input.setPrimaryPassword(password);
        input.setAccessPointList(accessPointList);
        return input;
    }

    public static ChangeLogRestoreSourceInput buildLogBackupChangeInput(String primaryTenantName,
            String logBackupUrl) {
        // No credentials or access points are set here, only the primary tenant name and the log
        // backup url.
        ChangeLogRestoreSourceInput input = new ChangeLogRestoreSourceInput();
        input.setLogTransportMode(LogTransportMode.LOG_BACKUP);
        input.setPrimaryTenant(primaryTenantName);
        input.setLogBackupUrl(logBackupUrl);
        return input;
    }
}
