/*
 * Declares the failover, disconnect and switchover pre-checks, each for one tenant or as a batch,
 * plus the static helpers that build their results. A check starts from initPreCheckResult, which
 * marks the tenant valid with an empty item list. Each checkX helper then compares one fact about
 * the tenant entity, its cluster or the state OB reports, and adds a localized item when the fact
 * does not match. Helpers that return a boolean let the caller stop early. Messages are resolved
 * from the I18nService bean when each item is added, so the Spring context must be running.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantRestoreStatus;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult.PreCheckResult;
import com.veldevel.ocp.obops.tenant.model.SwitchoverPreCheckResult;
import com.veldevel.ocp.obops.tenant.param.SwitchoverObTenantParam;
import com.veldevel.ocp.obops.tenant.util.TenantValidateUtils;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.RestoreDataMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantSwitchoverStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Pre-checks of the standby operations (failover, switchover, disconnect). The static helpers add
 * one item per problem to an {@link ObTenantPreCheckResult}: an error marks it invalid, a warning
 * does not.
 */
public interface ObTenantOperationChecker {

    /** The recovery-until scn OB reports while a tenant recovers without limit. */
    long UNLIMITED_RECOVERY_UNTIL_SCN = 4611686018427387903L;

    ObTenantPreCheckResult failoverPreCheck(ObTenantEntity tenantEntity);

    ObTenantPreCheckResult disconnectStandbyTenantPreCheck(ObTenantEntity tenantEntity);

    List<ObTenantPreCheckResult> batchFailoverObTenantPreCheck(List<Long> tenantIdList);

    SwitchoverPreCheckResult switchoverPreCheck(SwitchoverObTenantParam param);

    List<SwitchoverPreCheckResult> batchSwitchoverPreCheck(List<SwitchoverObTenantParam> paramList);

    /**
     * Copies the tenant's id, name and cluster id into a result that starts valid with an empty,
     * mutable item list, which every add helper appends to. The cluster name stays null when the
     * entity has no cluster object loaded.
     */
    static ObTenantPreCheckResult initPreCheckResult(ObTenantEntity tenant) {
        ObTenantPreCheckResult result = new ObTenantPreCheckResult();
        result.setTenantId(tenant.getId());
        result.setName(tenant.getName());
        result.setClusterId(tenant.getClusterId());
        if (tenant.getObCluster() != null) {
            result.setClusterName(tenant.getObCluster().getName());
        }
        // The result stays valid until the first error is added. Warnings never change it.
        result.setValid(true);
        result.setCheckResults(new ArrayList<>());
        return result;
    }

    /**
     * Adds an error item and marks the whole result invalid. No helper ever sets it back to valid,
     * so a single error decides the outcome.
     */
    static void addInvalidPreCheckResult(ObTenantPreCheckResult result, ErrorCode errorCode, Object[] args) {
        result.getCheckResults().add(buildPreCheckResult(errorCode, args, false));
        result.setValid(false);
    }

    /**
     * Adds an item flagged as a warning and leaves validity as it was, so a result can be valid
     * and still carry warnings.
     */
    static void addWarningPreCheckResult(ObTenantPreCheckResult result, ErrorCode errorCode, Object[] args) {
        result.getCheckResults().add(buildPreCheckResult(errorCode, args, true));
    }

    /**
     * Resolves the localized message for the code with the given arguments. The item keeps the
     * code, the message, the raw arguments and the warning flag. The I18nService bean is looked up
     * again on every call.
     */
    private static PreCheckResult buildPreCheckResult(ErrorCode errorCode, Object[] args, boolean warning) {
        String message = BeanUtils.getBean(I18nService.class).getLocalizedMessage(errorCode, args);
        return PreCheckResult.builder().errorCode(errorCode.getCode()).errorMessage(message).args(args)
                .warning(warning).build();
    }

    /**
     * Objects.equals makes a null role on the entity fail against any non-null expected role. A
     * null expected role matches only a null role.
     */
    static void checkTenantRoleEquals(ObTenantPreCheckResult result, ObTenantEntity tenant, TenantRole role) {
        if (!Objects.equals(role, tenant.getRole())) {
            addInvalidPreCheckResult(result, ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID,
                    new Object[] {tenant.getName(), tenant.getRole()});
        }
    }

    /**
     * Compares the type that OB reports for the tenant, not a value stored in the metadb.
     */
    static void checkTenantTypeEquals(ObTenantPreCheckResult result, ObTenant obTenant, TenantType type) {
        if (!Objects.equals(type, obTenant.getTenantType())) {
            addInvalidPreCheckResult(result, ErrorCodes.OB_STANDBY_TENANT_TYPE_INVALID,
                    new Object[] {obTenant.getTenantName(), obTenant.getTenantType()});
        }
    }

    /**
     * A mismatch is filed under the generic inner-check code, with the actual mode written into
     * the message text.
     */
    static void checkTenantRestoreDataModeEquals(ObTenantPreCheckResult result, ObTenant obTenant,
            RestoreDataMode mode) {
        if (!Objects.equals(mode, obTenant.getRestoreDataMode())) {
            addInvalidPreCheckResult(result, ErrorCodes.OB_STANDBY_TENANT_INNER_CHECK_FAILED,
                    new Object[] {obTenant.getTenantName(), "restore data mode is " + obTenant.getRestoreDataMode()});
        }
    }

    /**
     * Compares the cluster status stored on the metadb entity against the expected status.
     */
    static void checkClusterStatusEquals(ObTenantPreCheckResult result, ObClusterEntity cluster,
            ObClusterStatus status) {
        if (!Objects.equals(status, cluster.getStatus())) {
            addInvalidPreCheckResult(result, ErrorCodes.OB_CLUSTER_STATUS_NOT_VALID,
                    new Object[] {cluster.getName(), cluster.getStatus()});
        }
    }

    /** Every log stream of the tenant must have a leader. */
    static void checkTenantLsHasLeader(ObTenantPreCheckResult result, TenantOperator operator,
            ObTenantEntity tenant) {
        // Maps each log stream id to its leader. A null value means that stream has no leader.
        Map<Long, String> leaders = operator.getLsLeaders(tenant.getObTenantId());
        // The ids are sorted so the message lists them in a stable order. For example, {1=a,
        // 1002=null, 1001=null} gives [1001, 1002].
        List<Long> noLeader = leaders.entrySet().stream().filter(e -> e.getValue() == null)
                .map(Map.Entry::getKey).sorted().toList();
        // An empty map fails too, and its message shows an empty list.
        if (leaders.isEmpty() || !noLeader.isEmpty()) {
            addInvalidPreCheckResult(result, ErrorCodes.OB_STANDBY_TENANT_INNER_CHECK_FAILED,
                    new Object[] {tenant.getName(), "log streams without leader: " + noLeader});
        }
    }

    /** True when no log stream of the tenant has a leader, i.e. the tenant is down. */
    static boolean checkTenantAllLsNoLeader(TenantOperator operator, Long obTenantId) {
        // allMatch is true on an empty map, so a tenant with no log streams reported also counts
        // as having no leader.
        return operator.getLsLeaders(obTenantId).values().stream().allMatch(Objects::isNull);
    }

    /** False (and an error) when the standby replays with a recovery delay or it cannot be read. */
    static boolean checkTenantRecoveryDelayNotConfigured(ObTenantPreCheckResult result, String tenantName,
            String obVersion, Long obTenantId, TenantOperator operator) {
        // On versions without standby recovery delay support, the check passes without adding
        // anything.
        if (!TenantValidateUtils.versionSupportStandbyRecoveryDelay(obVersion)) {
            return true;
        }
        Long delay;
        // Any exception while reading the log restore source becomes its own error item and fails
        // the check instead of propagating.
        try {
            ObLogRestoreSource source = operator.getLogRestoreSource(obTenantId);
            // A missing source, or a source with no delay, counts as no delay.
            delay = source == null ? null : source.getRecoveryDelay();
        } catch (Exception ex) {
            addInvalidPreCheckResult(result, ErrorCodes.OB_STANDBY_RECOVERY_DELAY_QUERY_FAILED,
                    new Object[] {tenantName});
            return false;
        }
        // Only a positive delay fails. The message divides by 1,000,000 to show seconds, so the
        // value is taken as microseconds: 5000000 shows as 5 s and 999999 as 0 s.
        if (delay != null && delay > 0) {
            addInvalidPreCheckResult(result, ErrorCodes.OB_STANDBY_TENANT_INNER_CHECK_FAILED,
                    new Object[] {tenantName, "recovery delay of " + delay / 1000000L + " s is configured"});
            return false;
        }
        return true;
    }

    /** An unknown delay passes; a known one must be below the threshold. */
    static boolean checkTenantDelayTimeLess(ObTenantPreCheckResult result, String tenantName,
            Optional<Long> delayTime, Long threshold) {
        // The check passes when the delay is unknown, the threshold is null, or the delay is
        // strictly below the threshold. Equal values fail: a delay of 30 with a threshold of 30
        // adds an error that shows both numbers.
        if (delayTime.isEmpty() || threshold == null || delayTime.get() < threshold) {
            return true;
        }
        addInvalidPreCheckResult(result, ErrorCodes.OB_STANDBY_TENANT_SYNC_DELAY_TIME_OVER_LIMITED,
                new Object[] {tenantName, delayTime.get(), threshold});
        return false;
    }

    static void checkTenantSwitchoverStatusEquals(ObTenantPreCheckResult result, ObTenant obTenant,
            TenantSwitchoverStatus status) {
        // A mismatch in the switchover status OB reports is filed as not ready, with the actual
        // status in the message.
        if (!Objects.equals(status, obTenant.getSwitchoverStatus())) {
            addInvalidPreCheckResult(result, ErrorCodes.OB_CLUSTER_SWITCHOVER_STATUS_NOT_READY,
                    new Object[] {obTenant.getTenantName(), obTenant.getSwitchoverStatus()});
        }
    }

    static void checkTenantRecoverUntilUnlimited(ObTenantPreCheckResult result, ObTenant obTenant) {
        // A null scn passes. Any value below the constant means recovery stops at that scn and
        // fails the check. The constant and anything above it count as unlimited.
        Long untilScn = obTenant.getRecoveryUntilScn();
        if (untilScn != null && untilScn < UNLIMITED_RECOVERY_UNTIL_SCN) {
            addInvalidPreCheckResult(result, ErrorCodes.OB_STANDBY_TENANT_INNER_CHECK_FAILED,
                    new Object[] {obTenant.getTenantName(), "recovery is limited until scn " + untilScn});
        }
    }

    static void checkTenantNotLock(ObTenantPreCheckResult result, ObTenant obTenant) {
        // Only an explicit true lock flag fails the check.
        if (Boolean.TRUE.equals(obTenant.isLocked())) {
            addInvalidPreCheckResult(result, ErrorCodes.OB_TENANT_IS_LOCKED, new Object[] {obTenant.getTenantName()});
        }
    }

    /** Every log stream of the standby must be replaying normally. */
    static void checkTenantTransformStatusNormal(ObTenantPreCheckResult result, ObTenantEntity standby,
            TenantOperator operator) {
        // The restore statuses of all log streams are combined into one tenant status. Anything
        // but NORMAL fails, including a null result.
        TenantRestoreStatus status =
                TenantRestoreStatus.fromObLsLogRestoreStatusList(operator.getLogRestoreStatus(standby.getObTenantId()));
        if (!TenantRestoreStatus.NORMAL.equals(status)) {
            addInvalidPreCheckResult(result, ErrorCodes.OB_STANDBY_TENANT_RESTORE_STATUS_ABNORMAL,
                    new Object[] {standby.getName()});
        }
    }

    /**
     * A standby cluster with SSL needs a primary cluster with SSL. After the switchover the primary
     * becomes the standby, so a primary with SSL needs a standby with SSL.
     */
    static void checkSSLAuth(ObTenantPreCheckResult result, ObTenantEntity primary, ObTenantEntity standby) {
        // Both entities need their cluster loaded, or getObCluster() returns null and this throws.
        // Only a primary with a certificate group paired with a standby without one fails, and the
        // error takes no message arguments.
        if (primary.getObCluster().getCertificateGroup() != null
                && standby.getObCluster().getCertificateGroup() == null) {
            addInvalidPreCheckResult(result, ErrorCodes.OB_STANDBY_PRIMARY_TENANT_NO_SSL_NOT_ALLOWED, new Object[0]);
        }
    }
}
