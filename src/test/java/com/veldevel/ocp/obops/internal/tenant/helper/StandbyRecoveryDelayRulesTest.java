/*
 * Checks StandbyRecoveryDelayHelper against a mocked operator factory that always returns one
 * TenantOperator. resolveRecoveryDelaySeconds returns a requested value as is, returns null on a
 * version without delay support, and otherwise reads the tenant's log restore source and turns its
 * delay into whole seconds. validate and buildChangeInput reject a bad value, version or role, and
 * for a positive delay also check protection mode and the primary tenant.
 */
package com.veldevel.ocp.obops.internal.tenant.helper;

import static com.veldevel.ocp.JobTestSupport.assertCode;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

/**
 * Recovery delay of a standby: which value applies and when a change is allowed.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class StandbyRecoveryDelayRulesTest {

    @Mock
    private UserObOperatorFactory obOperatorFactory;
    @InjectMocks
    private StandbyRecoveryDelayHelper helper;

    /**
     * One operator serves every factory call, so a stub on it applies to whatever tenant the
     * helper asks about.
     */
    private final TenantOperator tenantOperator = mock(TenantOperator.class);

    @BeforeEach
    void setUp() {
        when(obOperatorFactory.createTenantOperator(any())).thenReturn(tenantOperator);
        // By default the standby reports no protection mode, so the strong-sync check passes
        // unless a test overrides this.
        when(tenantOperator.getTenant(1002L)).thenReturn(ObTenant.builder().build());
    }

    @Test
    void requestedDelayWinsElseRestoreSourceInSeconds() {
        // A requested delay is returned without reading the server.
        assertThat(helper.resolveRecoveryDelaySeconds(standby("4.4.1.0"), 30L)).isEqualTo(30L);
        assertThat(helper.resolveRecoveryDelaySeconds(standby("4.3.5.0"), null)).isNull();
        // Neither case above touches the server.
        verifyNoInteractions(tenantOperator);

        // 90_500_000 divided by 1_000_000 is 90.5, and the fraction is dropped, giving 90 seconds.
        when(tenantOperator.getLogRestoreSource(1002L))
                .thenReturn(ObLogRestoreSource.builder().recoveryDelay(90_500_000L).build());
        assertThat(helper.resolveRecoveryDelaySeconds(standby("4.4.1.0"), null)).isEqualTo(90L);
        // A restore source with no delay gives zero, not null.
        when(tenantOperator.getLogRestoreSource(1002L)).thenReturn(ObLogRestoreSource.builder().build());
        assertThat(helper.resolveRecoveryDelaySeconds(standby("4.4.1.0"), null)).isZero();
    }

    @Test
    void missingOrUnreadableRestoreSourceFails() {
        // With no stub the mock returns a null restore source, which fails with the query code.
        assertCode(() -> helper.resolveRecoveryDelaySeconds(standby("4.4.1.0"), null),
                ErrorCodes.OB_STANDBY_RECOVERY_DELAY_QUERY_FAILED);
        // A thrown error is turned into the same query code.
        when(tenantOperator.getLogRestoreSource(1002L)).thenThrow(new RuntimeException("down"));
        assertCode(() -> helper.resolveRecoveryDelaySeconds(standby("4.4.1.0"), null),
                ErrorCodes.OB_STANDBY_RECOVERY_DELAY_QUERY_FAILED);
    }

    @Test
    void modificationNeedsDelayedCapableStandby() {
        // A negative delay is rejected before version or role is looked at.
        assertThatThrownBy(() -> helper.validate(standby("4.4.1.0"), -1L)).isInstanceOf(OcpException.class);
        assertCode(() -> helper.validate(standby("4.3.5.0"), 10L), ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID);
        ObTenantEntity primary = standby("4.4.1.0");
        primary.setRole(TenantRole.PRIMARY);
        assertCode(() -> helper.validate(primary, 10L), ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID);
    }

    @Test
    void positiveDelayNeedsNoStrongSyncAndANetworkPrimary() {
        ObTenantEntity standby = standby("4.4.1.0");
        // A zero delay skips the strong-sync and primary checks.
        assertThatCode(() -> helper.validate(standby, 0L)).doesNotThrowAnyException();
        // The fixture sets no primary, so a NETWORK standby with a positive delay fails.
        assertCode(() -> helper.validate(standby, standby.getPrimaryTenant(), LogTransportMode.NETWORK, 60L),
                ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND);
        // LOG_BACKUP transport does not need a primary tenant.
        assertThatCode(() -> helper.validate(standby, null, LogTransportMode.LOG_BACKUP, 60L))
                .doesNotThrowAnyException();
        // A standby reporting maximum protection refuses any positive delay, even with a primary
        // present.
        when(tenantOperator.getTenant(1002L)).thenReturn(
                ObTenant.builder().protectionMode(TenantProtectionMode.MAXIMUM_PROTECTION).build());
        assertCode(() -> helper.validate(standby, new ObTenantEntity(), LogTransportMode.NETWORK, 60L),
                ErrorCodes.OB_STANDBY_PROTECTION_MODE_INVALID);
        // Building the change input needs the primary as well.
        assertCode(() -> helper.buildChangeInput(standby, 60L), ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND);
    }

    /**
     * A standby with ob tenant id 1002 on cluster 1 of the given version, with no id and no
     * primary tenant.
     */
    private static ObTenantEntity standby(String obVersion) {
        ObTenantEntity tenant = new ObTenantEntity();
        tenant.setName("s1");
        tenant.setObTenantId(1002L);
        tenant.setRole(TenantRole.STANDBY);
        tenant.setObCluster(ObClusterEntity.builder().id(1L).obVersion(obVersion).build());
        return tenant;
    }
}
