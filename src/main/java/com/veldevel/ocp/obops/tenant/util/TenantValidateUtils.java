package com.veldevel.ocp.obops.tenant.util;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.internal.tenant.ArbitrationDiskRestriction;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Version and state rules of tenant operations.
 */
public final class TenantValidateUtils {

    /** Tenant service names: the 4.2 line from 4.2.4.0, and 4.3.3.0 on. */
    static final String SERVICE_NAME_MIN_VERSION_42 = "4.2.4.0";
    static final String SERVICE_NAME_MIN_VERSION = "4.3.3.0";
    /** A standby may replay its logs with a delay from this version on. */
    static final String STANDBY_RECOVERY_DELAY_MIN_VERSION = "4.4.1.0";

    private TenantValidateUtils() {}

    public static boolean versionSupportServiceName(String obVersion) {
        return StringUtils.isNotEmpty(obVersion)
                && (ObSdkUtils.versionBetween(obVersion, SERVICE_NAME_MIN_VERSION_42, "4.3.0.0")
                || ObSdkUtils.versionAfter(obVersion, SERVICE_NAME_MIN_VERSION));
    }

    public static boolean versionSupportServiceName(ObTenantEntity tenant) {
        return tenant.getObCluster() != null && versionSupportServiceName(tenant.getObCluster().getObVersion());
    }

    public static void validateSupportServiceName(String obVersion) {
        ExceptionUtils.require(versionSupportServiceName(obVersion), ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID,
                obVersion, SERVICE_NAME_MIN_VERSION_42);
    }

    public static boolean versionSupportStandbyRecoveryDelay(String obVersion) {
        return StringUtils.isNotEmpty(obVersion) && ObSdkUtils.versionAfter(obVersion, STANDBY_RECOVERY_DELAY_MIN_VERSION);
    }

    /** Arbitration serves tenants with two or four full replicas (2F1A, 4F1A). */
    public static boolean checkArbitrationTenantLocality(String locality) {
        if (StringUtils.isBlank(locality)) {
            return false;
        }
        int fullReplicaCount = ArbitrationDiskRestriction.fullReplicaCnt(locality);
        return fullReplicaCount == 2 || fullReplicaCount == 4;
    }

    public static void validateTenantStatusEquals(ObTenantEntity tenant, TenantStatus status) {
        ExceptionUtils.require(status.equals(tenant.getStatus()), ErrorCodes.OB_TENANT_STATUS_NOT_NORMAL,
                tenant.getName(), tenant.getStatus());
    }

    /**
     * A recovery delay asked for a new standby must not be negative and needs a standby version that
     * supports it; a positive delay is refused while the primary is in a strong protection mode.
     */
    public static void validateAndNormalizeRecoveryDelayForCreate(CreateStandbyTenantParam param,
            String standbyObVersion, TenantProtectionMode primaryProtectionMode) {
        Long delay = param.getRecoveryDelaySeconds();
        if (delay == null) {
            return;
        }
        ExceptionUtils.illegalArgs(delay >= 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "recoveryDelaySeconds");
        if (!versionSupportStandbyRecoveryDelay(standbyObVersion)) {
            // Older standbys replay without delay: a zero delay is dropped, a positive one refused.
            ExceptionUtils.require(delay == 0, ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID, standbyObVersion,
                    STANDBY_RECOVERY_DELAY_MIN_VERSION);
            param.setRecoveryDelaySeconds(null);
            return;
        }
        if (delay > 0) {
            StandbyRecoveryDelayUtils.validateProtectionMode(primaryProtectionMode);
        }
    }
}
