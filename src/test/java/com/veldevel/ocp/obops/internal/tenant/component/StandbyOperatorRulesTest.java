/*
 * Checks how standby operators and storage checkers are looked up, and what a NETWORK standby
 * creation needs before it submits a task. Operators and checkers are found through static lookups
 * that read beans from a Spring ApplicationContext handed to BeanUtils. Mocked DAO, helper and
 * factory beans are injected into a real NetworkStandbyTenantOperator. Each creation either fails
 * with an error code checked by assertCode, or submits one manual task whose Template node names
 * and Context are captured. setUp makes tenant 1 its own root primary and has context building
 * return a fresh Context on every call.
 */
package com.veldevel.ocp.obops.internal.tenant.component;

import static com.veldevel.ocp.JobTestSupport.assertCode;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.BackupStorageChecker;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.param.BackupConfigParam;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;
import org.springframework.context.ApplicationContext;

/**
 * Which standby operator and storage checker serve a request, and what a network standby creation
 * requires before its task is submitted.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class StandbyOperatorRulesTest {

    @Mock
    private TaskInstanceManager taskInstanceManager;
    @Mock
    private TenantDaoManager tenantDaoManager;
    @Mock
    private TenantOperatorHelperImpl tenantOperatorHelper;
    @Mock
    private TenantBackupHelper tenantBackupHelper;
    @Mock
    private ObAccessorFactory obAccessorFactory;
    @Mock
    private SystemObOperatorFactory systemObOperatorFactory;
    @InjectMocks
    private NetworkStandbyTenantOperator networkOperator;

    /**
     * A tenant without a primary gets role PRIMARY and a null log transport mode from the fixture.
     */
    private final ObTenantEntity primary = tenant(1L, 1001L, TenantRole.PRIMARY, null);

    @BeforeEach
    void setUp() {
        // thenAnswer gives each creation its own Context, so values from one call do not leak into
        // the next.
        when(tenantOperatorHelper.buildCreateStandbyContext(any(), any(), any())).thenAnswer(inv -> new Context());
        when(tenantDaoManager.nullSafeGetTenant(1L)).thenReturn(primary);
        when(tenantDaoManager.findRootPrimaryTenant(1L)).thenReturn(Optional.of(primary));
    }

    @Test
    void operatorAndCheckerAreChosenByModeAndStorageType() {
        ApplicationContext context = mock(ApplicationContext.class);
        NetworkStandbyTenantOperator network = mock(NetworkStandbyTenantOperator.class);
        LogBackupStandbyTenantOperator logBackup = mock(LogBackupStandbyTenantOperator.class);
        LocalFileBackupStorageChecker fileChecker = mock(LocalFileBackupStorageChecker.class);
        ObjectBackupStorageChecker objectChecker = mock(ObjectBackupStorageChecker.class);
        // Operators are looked up by class, while the checkers below are looked up by bean name.
        when(context.getBean(NetworkStandbyTenantOperator.class)).thenReturn(network);
        when(context.getBean(LogBackupStandbyTenantOperator.class)).thenReturn(logBackup);
        when(context.getBean("localFileBackupStorageChecker")).thenReturn(fileChecker);
        when(context.getBean("objectBackupStorageChecker")).thenReturn(objectChecker);
        // The static lookups below read through this context, so it must be set before any
        // getOperator or getChecker call.
        new BeanUtils().setApplicationContext(context);

        assertThat(StandbyTenantOperator.getOperator(LogTransportMode.NETWORK)).isSameAs(network);
        assertThat(StandbyTenantOperator.getOperator(LogTransportMode.LOG_BACKUP)).isSameAs(logBackup);
        // A null mode throws instead of falling back to a default operator.
        assertThatThrownBy(() -> StandbyTenantOperator.getOperator(null)).isInstanceOf(NullPointerException.class);
        assertThat(BackupStorageChecker.getChecker(BackupStorageType.BACKUP_STORAGE_FILE)).isSameAs(fileChecker);
        // Both object storage types resolve to the same object checker bean, and the file type
        // resolves to the file checker.
        assertThat(BackupStorageChecker.getChecker(BackupStorageType.BACKUP_STORAGE_COS)).isSameAs(objectChecker);
        assertThat(BackupStorageChecker.getChecker(BackupStorageType.BACKUP_STORAGE_S3)).isSameAs(objectChecker);
    }

    @Test
    void directCreationNeedsCompleteLogAndNoBackupConfig() {
        // Forcing direct creation while also giving a backup config is refused outright.
        CreateStandbyTenantParam forced = param();
        forced.setForceDirectlyCreate(true);
        forced.setBackupConfig(new BackupConfigParam());
        assertCode(() -> networkOperator.createStandbyTenant(3L, 20L, forced),
                ErrorCodes.OB_STANDBY_TENANT_NETWORK_DIRECT_CREATE_NOT_SUPPORTED);

        // incomplete primary log and no strategy backup: nothing to restore from
        when(tenantBackupHelper.getBackupConfigFromStrategy(1L)).thenReturn(Optional.empty());
        // The mock's default false for isTenantLogComplete makes the primary's log incomplete
        // here.
        assertCode(() -> networkOperator.createStandbyTenant(3L, 20L, param()),
                ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET);

        // With a complete log the standby is created directly, so no restore step, no
        // sync-destination change and no saved log backup storage info.
        when(tenantOperatorHelper.isTenantLogComplete(primary)).thenReturn(true);
        List<String> steps = submittedSteps(() -> networkOperator.createStandbyTenant(3L, 20L, param()));
        assertThat(steps).contains("Create standby tenant").doesNotContain("Restore standby tenant",
                "Modify tenant sync destination");
        verify(tenantBackupHelper, never()).saveLogBackupStorageInfo(any(), any());
    }

    @Test
    void newStandbyRoPasswordUnderStrongSyncRootPicksTheSynchronousStandby() {
        when(tenantOperatorHelper.isTenantLogComplete(primary)).thenReturn(true);
        // Any accessor for tenant 1 under the STANDBYRO user throws, so the primary cannot be
        // reached through that user.
        when(obAccessorFactory.createObAccessor(eq(1L), eq("STANDBYRO"), any()))
                .thenThrow(new IllegalStateException("access denied"));
        ObTenantEntity asyncStandby = tenant(5L, 1005L, TenantRole.STANDBY, primary);
        ObTenantEntity syncStandby = tenant(6L, 1006L, TenantRole.STANDBY, primary);
        // The relation list holds only the primary and standby 5, while the standby listing also
        // returns standby 6.
        when(tenantDaoManager.listAllTenantsInSameStandbyRelation(1L)).thenReturn(List.of(primary, asyncStandby));
        when(tenantDaoManager.listStandbyTenants(1L)).thenReturn(List.of(asyncStandby, syncStandby));
        TenantOperator operator = mock(TenantOperator.class);
        when(systemObOperatorFactory.createTenantOperator(any())).thenReturn(operator);
        // the server reports a level but no mode for the root
        when(operator.getTenant(1001L)).thenReturn(ObTenant.builder()
                .protectionLevel(TenantProtectionMode.MAXIMUM_AVAILABILITY).build());
        // Standby 5 reports the performance level and standby 6 the availability level, so only
        // standby 6 qualifies as the synchronous standby.
        when(operator.getTenant(1005L)).thenReturn(ObTenant.builder()
                .protectionLevel(TenantProtectionMode.MAXIMUM_PERFORMANCE).build());
        when(operator.getTenant(1006L)).thenReturn(ObTenant.builder()
                .protectionLevel(TenantProtectionMode.MAXIMUM_AVAILABILITY).build());
        CreateStandbyTenantParam param = param();
        param.setStandbyROPassword("new-password");

        ArgumentCaptor<Context> context = ArgumentCaptor.forClass(Context.class);
        List<String> steps = submittedSteps(() -> networkOperator.createStandbyTenant(3L, 20L, param));

        verify(taskInstanceManager).submitManualTask(any(Template.class), context.capture());
        // Standby 6, whose level matches the root's, is chosen as the synchronous standby.
        assertThat(context.getValue().getLong(ContextKey.SYNCHRONOUS_STANDBY_TENANT_ID)).isEqualTo(6L);
        // Tenant ids are stored as strings; only standby 5 appears here.
        assertThat(context.getValue().getList(ContextKey.TENANT_IDS)).containsExactly("5");
        // A synchronous standby adds steps that move the sync destination and update the log
        // restore source.
        assertThat(steps).contains("Modify tenant sync destination", "Update log restore source");

        // Once standby 6 reports no level, no standby qualifies, so creation fails before any task
        // is submitted.
        when(operator.getTenant(1006L)).thenReturn(ObTenant.builder().build());
        assertCode(() -> networkOperator.createStandbyTenant(3L, 20L, param),
                ErrorCodes.OB_STANDBY_STRONG_SYNC_STANDBY_TENANT_NOT_FOUND);
    }

    /**
     * Runs the action, then captures the Template from the single submitManualTask call and
     * returns its node names in order. Verification expects exactly one submission, so use it once
     * per test.
     */
    private List<String> submittedSteps(Runnable submit) {
        ArgumentCaptor<Template> template = ArgumentCaptor.forClass(Template.class);
        submit.run();
        verify(taskInstanceManager).submitManualTask(template.capture(), any(Context.class));
        return template.getValue().getNodes().stream().map(Template.Node::getName).collect(Collectors.toList());
    }

    /**
     * Base request: primary tenant 1, NETWORK transport, no arbitration.
     */
    private static CreateStandbyTenantParam param() {
        return CreateStandbyTenantParam.builder().primaryTenantId(1L).name("s1")
                .logTransportMode(LogTransportMode.NETWORK).enableArbitration(false).build();
    }

    /**
     * A tenant with a primary gets NETWORK transport mode; a root tenant gets none.
     */
    private static ObTenantEntity tenant(Long id, Long obTenantId, TenantRole role, ObTenantEntity primary) {
        ObTenantEntity tenant = new ObTenantEntity();
        tenant.setId(id);
        tenant.setName("t" + id);
        tenant.setObTenantId(obTenantId);
        tenant.setRole(role);
        tenant.setPrimaryTenant(primary);
        tenant.setLogTransportMode(primary == null ? null : LogTransportMode.NETWORK);
        return tenant;
    }
}
