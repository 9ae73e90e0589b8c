/*
 * Integration tests for TenantStandbyService covering primary–standby tenant pairs: creation over
 * network or log backup transport, relation listing, restore source and recovery delay changes,
 * protection mode, transport suspend, switchover, failover, disconnect, and the backup checks that
 * come before a standby exists. Each test builds fresh clusters with the JobTestSupport helpers
 * and runs service jobs to completion with awaitSuccess. It then checks both the metadb rows, read
 * through tenantDaoManager and the repositories, and the live cluster state, read through
 * obOperatorFactory tenant operators. The order of setup matters: a log backup standby needs a
 * backed-up primary (strategy plus full backup) first, and storage must be made visible with
 * mountOnHosts before the prechecks that test visibility can pass.
 */
package com.veldevel.ocp.obops.internal.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.metadb.repo.backup.BackupSetEntity;
import com.veldevel.ocp.core.metadb.repo.backup.BackupSetRepository;
import com.veldevel.ocp.core.metadb.repo.backup.BackupStrategyEntity;
import com.veldevel.ocp.core.metadb.repo.backup.BackupStrategyRepository;
import com.veldevel.ocp.obops.tenant.constants.StandbyROUserStatus;
import com.veldevel.ocp.obops.tenant.model.BackupStorageDisplayInfo;
import com.veldevel.ocp.obops.tenant.model.CheckPrimaryTenantResult;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult.PreCheckResult;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageConfigResult;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageParam;
import com.veldevel.ocp.obops.tenant.param.TestLogBackupStorageParam;
import com.veldevel.ocp.JobTestSupport;
import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObUnitSpecEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.LogBackupStorageRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObUnitSpecRepository;
import com.veldevel.ocp.executor.model.ob.request.StopObServerProcessRequest;
import com.veldevel.ocp.obops.tenant.TenantStandbyService;
import com.veldevel.ocp.obops.tenant.model.ModifyTenantLogSourcePreCheckResult;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obops.tenant.param.BackupConfigParam;
import com.veldevel.ocp.obops.tenant.param.BatchFailoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.BatchSwitchoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.CheckPrimaryTenantInfoParam;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.param.CreateTenantParam.ZoneParam;
import com.veldevel.ocp.obops.tenant.param.ModifyProtectionModeParam;
import com.veldevel.ocp.obops.tenant.param.ModifyStandbyRecoveryDelayParam;
import com.veldevel.ocp.obops.tenant.param.ModifyTenantLogRestoreSourceParam;
import com.veldevel.ocp.obops.tenant.param.ResourcePoolParam;
import com.veldevel.ocp.obops.tenant.param.SwitchoverObTenantParam;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreType;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus.SyncStatus;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TenantStandbyJobTest extends JobTestSupport {

    /**
     * Version string passed to newCluster by the recovery delay and protection mode tests in place
     * of OB_VERSION.
     */
    private static final String V44 = "4.4.2.1";

    @Autowired
    private TenantStandbyService standbyService;
    @Autowired
    private ObUnitSpecRepository unitSpecRepository;
    @Autowired
    private LogBackupStorageRepository logBackupStorageRepository;
    @Autowired
    private BackupStrategyRepository backupStrategyRepository;
    @Autowired
    private BackupSetRepository backupSetRepository;

    /** J3 (network, direct): the standby is made in the other cluster and syncs from the primary. */
    @Test
    void createsNetworkStandby() {
        // The helper makes the primary and the standby in two separate new clusters and waits for
        // the create job.
        ObTenantEntity standby = standby(OB_VERSION);

        assertThat(standby.getStatus()).isEqualTo(TenantStatus.NORMAL);
        assertThat(standby.getRole()).isEqualTo(TenantRole.STANDBY);
        assertThat(standby.getLogTransportMode()).isEqualTo(LogTransportMode.NETWORK);
        ObTenantEntity primary = primaryOf(standby);
        // Read live from the standby's cluster, not from the metadb.
        ObLogRestoreSource source = restoreSource(standby);
        // SERVICE type means the standby pulls logs straight from the named primary tenant,
        // matching NETWORK transport.
        assertThat(source.getType()).isEqualTo(ObLogRestoreType.SERVICE);
        assertThat(source.getServiceValue().getTenantName()).isEqualTo(primary.getName());
        // containsOnly needs every log stream of the standby to report NORMAL sync.
        assertThat(syncStatuses(standby)).containsOnly(SyncStatus.NORMAL);
        assertThat(obTenant(standby).getTenantRole()).isEqualTo(TenantRole.STANDBY);
    }

    @Test
    void refusesStandbyNameTakenInCluster() {
        ObClusterEntity cluster = newCluster(OB_VERSION, 1, 1);
        ObTenantEntity primary = newTenant(cluster, uniqueName("p"), TenantMode.MYSQL);

        // The target cluster is the primary's own, and the requested name is the primary's name,
        // so the name check fails before any job starts.
        assertCode(() -> standbyService.createStandbyTenant(cluster.getId(), createParam(primary, cluster,
                primary.getName(), LogTransportMode.NETWORK)), ErrorCodes.OB_TENANT_NAME_EXIST);
    }

    /** J1 and J7 refuse clusters before 4.2.0.0. */
    @Test
    void refusesClustersBefore420() {
        // This cluster version is below the one both calls require.
        ObTenantEntity tenant = newTenant(newCluster("4.1.0.0", 1, 1), uniqueName("t"), TenantMode.MYSQL);

        assertCode(() -> standbyService.checkPrimaryTenantInfo(tenant.getClusterId(),
                new CheckPrimaryTenantInfoParam(tenant.getId())), ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID);
        assertCode(() -> standbyService.getStandbyRelationTopo(tenant.getId()), ErrorCodes.OB_CLUSTER_VERSION_NOT_VALID);
    }

    /** J7: relations seen from the primary, the standby and the standby's cluster, with log restore info. */
    @Test
    void listsRelations() {
        ObTenantEntity standby = standby(OB_VERSION);
        ObTenantEntity primary = primaryOf(standby);

        // Seen from the primary, the relation list holds its standbys, here just one.
        List<TenantInfo> relations = standbyService.listRelationTenants(primary.getId());
        assertThat(relations).extracting(Tenant::getId).containsExactly(standby.getId());
        // A positive sync SCN shows the standby has replayed past its start.
        assertThat(relations.get(0).getLogRestoreInfo().getSyncScn()).isPositive();
        // The topology seen from the standby lists the primary first and then the standby.
        assertThat(standbyService.getStandbyRelationTopo(standby.getId())).extracting(Tenant::getId)
                .containsExactly(primary.getId(), standby.getId());
        // With one standby per primary, the standby's siblings are only itself.
        assertThat(standbyService.listSiblingTenants(standby.getId())).extracting(Tenant::getId)
                .containsExactly(standby.getId());
        // Queried by cluster: the standby's cluster holds one relation tenant, the standby.
        assertThat(standbyService.listAllRelationTenants(standby.getClusterId())).extracting(Tenant::getId)
                .containsExactly(standby.getId());
    }

    /** J8: a network standby turns to the primary's log archive, seen by the standby cluster's hosts. */
    @Test
    void changesRestoreSourceToLogArchive() {
        ObTenantEntity standby = standby(OB_VERSION);
        ObTenantEntity primary = primaryOf(standby);
        // The source first points at the standby itself, which the precheck refuses with the
        // sub-tenants code.
        ModifyTenantLogRestoreSourceParam param = ModifyTenantLogRestoreSourceParam.builder()
                .sourceTenantId(standby.getId()).logTransportMode(LogTransportMode.LOG_BACKUP).build();
        assertThat(standbyService.modifyRestoreSourcePreCheck(standby.getId(), param).getErrors())
                .extracting(e -> e.getErrorCode())
                .containsExactly(ErrorCodes.OB_STANDBY_MODIFY_RESTORE_SOURCE_TO_SUB_TENANTS_NOT_ALLOWED.getCode());
        // Pointing at the primary moves the precheck to the next failing condition: the primary
        // has no log archive yet.
        param.setSourceTenantId(primary.getId());
        assertThat(standbyService.modifyRestoreSourcePreCheck(standby.getId(), param).getErrors())
                .extracting(e -> e.getErrorCode())
                .containsExactly(ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_NOT_ON.getCode());

        startLogBackup(primary);
        // The archive location the precheck must find on the standby cluster's hosts.
        String logUrl = logBackupStorageRepository.findByTenantId(primary.getId()).orElseThrow().getLogBackupStorageUrl();
        // The archive exists now but its directory is not on the standby cluster's hosts.
        assertThat(standbyService.modifyRestoreSourcePreCheck(standby.getId(), param).getErrors())
                .extracting(e -> e.getErrorCode())
                .containsExactly(ErrorCodes.OB_STANDBY_TENANT_BACKUP_STORAGE_NOT_VISITABLE.getCode());
        // Once the directory is created for every standby host, the precheck reports no errors.
        mountOnHosts(standby.getClusterId(), logUrl);
        ModifyTenantLogSourcePreCheckResult check = standbyService.modifyRestoreSourcePreCheck(standby.getId(), param);
        assertThat(check.getErrors()).isEmpty();

        awaitSuccess(standbyService.modifyRestoreSource(standby.getId(), param));

        ObTenantEntity changed = tenantDaoManager.nullSafeGetTenant(standby.getId());
        assertThat(changed.getLogTransportMode()).isEqualTo(LogTransportMode.LOG_BACKUP);
        assertThat(changed.getStatus()).isEqualTo(TenantStatus.NORMAL);
        assertThat(restoreSource(standby).getType()).isEqualTo(ObLogRestoreType.LOCATION);
        // startsWith rather than equality, since the live location may carry more after the stored
        // url.
        assertThat(restoreSource(standby).getValue()).startsWith(logUrl);
        assertThat(syncStatuses(standby)).containsOnly(SyncStatus.NORMAL);
    }

    /** J9: the standby replays with the delay asked; a positive delay needs the primary's log archive. */
    @Test
    void modifiesRecoveryDelay() {
        ObTenantEntity standby = standby(V44);
        ObTenantEntity primary = primaryOf(standby);
        // The archive is started first because a positive delay needs it.
        startLogBackup(primary);

        // A 60-second delay. The check below sees it kept in microseconds: 60 × 1,000,000 =
        // 60_000_000.
        awaitSuccess(standbyService.modifyRecoveryDelay(standby.getId(), new ModifyStandbyRecoveryDelayParam(60L)));

        assertThat(restoreSource(standby).getRecoveryDelay()).isEqualTo(60_000_000L);
        assertThat(tenantDaoManager.nullSafeGetTenant(standby.getId()).getStatus()).isEqualTo(TenantStatus.NORMAL);
        // A negative delay is rejected as an illegal argument before any job is made.
        assertCode(() -> standbyService.modifyRecoveryDelay(standby.getId(), new ModifyStandbyRecoveryDelayParam(-1L)),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT);
        // Only a standby can take a delay. Even zero on the primary fails the role check.
        assertCode(() -> standbyService.modifyRecoveryDelay(primary.getId(), new ModifyStandbyRecoveryDelayParam(0L)),
                ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID);
        // Clearing the primary link in the metadb makes the next call fail on the primary lookup
        // rather than on the delay.
        ObTenantEntity orphan = tenantDaoManager.nullSafeGetTenant(standby.getId());
        orphan.setPrimaryTenant(null);
        tenantDaoManager.saveTenant(orphan);
        assertCode(() -> standbyService.modifyRecoveryDelay(standby.getId(), new ModifyStandbyRecoveryDelayParam(30L)),
                ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND);
    }

    /** J10: the pair goes to maximum availability with the standby as the synchronous destination. */
    @Test
    void modifiesProtectionMode() {
        ObTenantEntity standby = standby(V44);
        ObTenantEntity primary = primaryOf(standby);
        // The same param object is changed in place through three modes. UNKNOWN is refused as an
        // illegal argument.
        ModifyProtectionModeParam param = new ModifyProtectionModeParam(standby.getId(), TenantProtectionMode.UNKNOWN);
        assertCode(() -> standbyService.modifyProtectionMode(primary.getId(), param), ErrorCodes.COMMON_ILLEGAL_ARGUMENT);
        // MAXIMUM_PERFORMANCE is refused with the protection mode code, not as an illegal
        // argument.
        param.setProtectionMode(TenantProtectionMode.MAXIMUM_PERFORMANCE);
        assertCode(() -> standbyService.modifyProtectionMode(primary.getId(), param),
                ErrorCodes.OB_STANDBY_PROTECTION_MODE_INVALID);

        param.setProtectionMode(TenantProtectionMode.MAXIMUM_AVAILABILITY);
        // The job runs against the primary, while the param names the standby as the synchronous
        // destination.
        awaitSuccess(standbyService.modifyProtectionMode(primary.getId(), param));

        ObTenant live = obTenant(primary);
        assertThat(live.getProtectionMode()).isEqualTo(TenantProtectionMode.MAXIMUM_AVAILABILITY);
        // The live protection level must equal the level tied to the mode.
        assertThat(live.getProtectionLevel()).isEqualTo(TenantProtectionMode.MAXIMUM_AVAILABILITY.getLevel());
        // Both tenants must be back to NORMAL in the metadb after the job.
        assertThat(List.of(primary, standby)).allSatisfy(t ->
                assertThat(tenantDaoManager.nullSafeGetTenant(t.getId()).getStatus()).isEqualTo(TenantStatus.NORMAL));
    }

    /** J11: transport stops and starts again; a stopped standby fails the sync health check (J15). */
    @Test
    void suspendsAndStartsLogTransport() {
        ObTenantEntity standby = standby(OB_VERSION);
        // Suspend takes a standby id. The primary's id fails the role check.
        assertCode(() -> standbyService.suspendLogTransport(standby.getPrimaryTenant().getId()),
                ErrorCodes.OB_STANDBY_TENANT_ROLE_INVALID);

        // Unlike the other operations, suspend and start are called without awaitSuccess, and
        // their effect is checked right after.
        standbyService.suspendLogTransport(standby.getId());
        assertThat(syncStatuses(standby)).containsOnly(SyncStatus.RESTORE_SUSPEND);
        // With transport suspended, every log stream reports RESTORE_SUSPEND, so the sync health
        // check throws.
        assertCode(() -> standbyService.verifyStandbyTenantLogSyncNormal(standby.getId()),
                ErrorCodes.OB_STANDBY_TENANT_RESTORE_STATUS_ABNORMAL);

        // Start undoes the suspend: every stream goes back to NORMAL.
        standbyService.startLogTransport(standby.getId());
        assertThat(syncStatuses(standby)).containsOnly(SyncStatus.NORMAL);
    }

    /** J12 (network): the roles swap in the clusters and the metadb; the batch form swaps them back. */
    @Test
    void switchesOver() {
        ObTenantEntity standby = standby(OB_VERSION);
        ObTenantEntity primary = primaryOf(standby);
        SwitchoverObTenantParam param = SwitchoverObTenantParam.builder().tenantId(primary.getId())
                .standbyTenantId(standby.getId()).build();
        // The precheck must pass before the switchover job is started.
        assertThat(standbyService.switchoverObTenantPreCheck(primary.getId(), param).isValid()).isTrue();

        awaitSuccess(standbyService.switchoverObTenant(primary.getId(), param));

        // assertPair takes the new primary first, so the old standby is now the primary and the
        // old primary now follows it.
        assertPair(standby, primary);
        // The old primary now pulls logs over the network from the tenant that was its standby.
        assertThat(restoreSource(primary).getServiceValue().getTenantName()).isEqualTo(standby.getName());
        assertThat(syncStatuses(primary)).containsOnly(SyncStatus.NORMAL);
        // A null param on the standby's cluster still yields one precheck result, for the one
        // tenant that can switch.
        assertThat(standbyService.batchSwitchoverObTenantPreCheck(standby.getClusterId(), null))
                .singleElement().satisfies(r -> assertThat(r.isValid()).isTrue());

        // The reverse param names the current primary (the old standby) as the tenant and the old
        // primary as the standby.
        SwitchoverObTenantParam back = SwitchoverObTenantParam.builder().tenantId(standby.getId())
                .standbyTenantId(primary.getId()).build();
        // The batch call returns one job per param, and each is awaited in turn.
        standbyService.batchSwitchoverObTenant(standby.getClusterId(), new BatchSwitchoverTenantParam(List.of(back)))
                .forEach(this::awaitSuccess);

        assertPair(primary, standby);
    }

    /** J13: with the primary cluster down, the standby becomes an independent primary. */
    @Test
    void failsOver() {
        ObTenantEntity standby = standby(OB_VERSION);
        ObTenantEntity primary = primaryOf(standby);
        // While the primary's cluster is still up, failover is refused at the precheck.
        assertCode(() -> standbyService.failoverObTenant(standby.getId(), null),
                ErrorCodes.OB_STANDBY_TENANT_FAILOVER_PRECHECK_FAILED);
        // The same id twice in one batch is rejected as an illegal argument.
        assertCode(() -> standbyService.batchFailoverObTenant(BatchFailoverTenantParam.builder()
                .tenantIds(List.of(standby.getId(), standby.getId())).build()), ErrorCodes.COMMON_ILLEGAL_ARGUMENT);

        // Stopping every observer of the primary's cluster is what lets the failover precheck
        // pass.
        stopCluster(primary.getClusterId());
        assertThat(standbyService.batchFailoverObTenantPreCheck(standby.getClusterId()))
                .singleElement().satisfies(r -> assertThat(r.isValid()).isTrue());

        // A null param is accepted for the single failover call.
        awaitSuccess(standbyService.failoverObTenant(standby.getId(), null));

        ObTenantEntity failedOver = tenantDaoManager.nullSafeGetTenant(standby.getId());
        assertThat(failedOver.getRole()).isEqualTo(TenantRole.PRIMARY);
        assertThat(failedOver.getPrimaryTenant()).isNull();
        assertThat(failedOver.getStatus()).isEqualTo(TenantStatus.NORMAL);
        assertThat(obTenant(standby).getTenantRole()).isEqualTo(TenantRole.PRIMARY);
        // No restore source is left once the tenant is an independent primary.
        assertThat(restoreSource(standby)).isNull();
    }

    /** J14: the standby leaves the relation as a primary of its own while the old primary runs on. */
    @Test
    void disconnectsStandby() {
        ObTenantEntity standby = standby(OB_VERSION);
        ObTenantEntity primary = primaryOf(standby);
        // Id 0 is rejected outright. A primary's id gives an invalid result, since only a standby
        // can be disconnected.
        assertCode(() -> standbyService.disconnectStandbyTenantPreCheck(0L), ErrorCodes.COMMON_ILLEGAL_ARGUMENT);
        assertThat(standbyService.disconnectStandbyTenantPreCheck(primary.getId()).isValid()).isFalse();

        awaitSuccess(standbyService.disconnectStandbyTenant(standby.getId()));

        ObTenantEntity disconnected = tenantDaoManager.nullSafeGetTenant(standby.getId());
        assertThat(disconnected.getRole()).isEqualTo(TenantRole.PRIMARY);
        assertThat(disconnected.getPrimaryTenant()).isNull();
        assertThat(obTenant(standby).getTenantRole()).isEqualTo(TenantRole.PRIMARY);
        assertThat(restoreSource(standby)).isNull();
        // The old primary keeps its role, and its relation list becomes empty.
        assertThat(obTenant(primary).getTenantRole()).isEqualTo(TenantRole.PRIMARY);
        assertThat(standbyService.listRelationTenants(primary.getId())).isEmpty();
    }

    /** J15: a healthy pair gives the primary for a rebuild; the standby must be in the cluster named. */
    @Test
    void checksRebuildPreconditions() {
        ObTenantEntity standby = standby(OB_VERSION);
        // The primary id is taken from the standby's link as loaded, because both checks are
        // expected to return it.
        Long primaryId = standby.getPrimaryTenant().getId();

        assertThat(standbyService.checkRebuildStandbyTenantPreconditions(standby.getId())).isEqualTo(primaryId);
        // Passing the standby's own cluster as the target for the rebuilt tenant passes.
        assertThat(standbyService.checkRebuildStandbyTenantCreationPreconditions(standby.getClusterId(),
                standby.getId())).isEqualTo(primaryId);
        // No exception is expected here: the pair's logs are in sync.
        standbyService.verifyStandbyTenantLogSyncNormal(standby.getId());
        // Naming the primary's cluster as the target for the rebuild is rejected as an illegal
        // argument.
        assertCode(() -> standbyService.checkRebuildStandbyTenantCreationPreconditions(primaryOf(standby)
                .getClusterId(), standby.getId()), ErrorCodes.COMMON_ILLEGAL_ARGUMENT);
        // The primary has no primary of its own, so a rebuild check on it fails on the primary
        // lookup.
        assertCode(() -> standbyService.checkRebuildStandbyTenantPreconditions(primaryId),
                ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND);
    }

    /** J1: a primary with its backup strategy, archive and a full backup can give a standby. */
    @Test
    void checksPrimaryForStandby() {
        ObTenantEntity primary = newTenant(newCluster(OB_VERSION, 1, 1), uniqueName("p"), TenantMode.MYSQL);
        // backUp saves the strategy and runs a full backup, which also leaves the archive running.
        // Both are needed for every flag checked below.
        String url = backUp(primary);

        CheckPrimaryTenantResult result = standbyService.checkPrimaryTenantInfo(primary.getClusterId(),
                new CheckPrimaryTenantInfoParam(primary.getId()));

        assertThat(result.getLogBackupOn()).isTrue();
        assertThat(result.getCanRestoreTenant()).isTrue();
        assertThat(result.getLogComplete()).isTrue();
        // The strategy from saveStrategy sets only base storage info, and the mode reported is
        // SAME_AS_DATA.
        assertThat(result.getLogStorageMode()).isEqualTo(LogStorageMode.SAME_AS_DATA.name());
        assertThat(result.getBackupStorageBaseInfo().getStorageUrl()).isEqualTo(url);
        // The primary's pool list is expected to hold the single pool made by newTenant.
        assertThat(result.getResourcePoolList()).extracting(ResourcePool::getName).containsExactly("pool_" + primary.getName());
        assertThat(result.getStandbyROUserStatus()).isEqualTo(StandbyROUserStatus.NO_STANDBYRO_USER);
    }

    /** J2: the primary's backup storage must be seen by every host that will read it. */
    @Test
    void testsBackupStorage() {
        ObTenantEntity primary = newTenant(newCluster(OB_VERSION, 1, 1), uniqueName("p"), TenantMode.MYSQL);
        // Before any strategy exists, the test fails on missing configuration, not on visibility.
        assertCode(() -> standbyService.testBackupStorageConfig(primary.getClusterId(),
                new TestBackupStorageParam(primary.getId(), null)), ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET);
        String url = backUp(primary);
        // A separate cluster for the hosts that would read the backup. Its directory is not yet
        // created.
        ObClusterEntity standbyCluster = newCluster(OB_VERSION, 1, 2);
        TestBackupStorageParam param = new TestBackupStorageParam(primary.getId(), null);

        // The storage is not visible on the standby cluster's hosts, so the result is invalid with
        // exactly one error.
        TestBackupStorageConfigResult unmounted = standbyService.testBackupStorageConfig(standbyCluster.getId(), param);
        assertThat(unmounted.getValid()).isFalse();
        assertThat(unmounted.getInvalidResults()).extracting(PreCheckResult::getErrorCode)
                .containsExactly(ErrorCodes.OB_STANDBY_TENANT_BACKUP_STORAGE_NOT_VISITABLE.getCode());
        // The check is repeated after the directory has been made on each of those hosts.
        mountOnHosts(standbyCluster.getId(), url);
        assertThat(standbyService.testBackupStorageConfig(standbyCluster.getId(), param).getValid()).isTrue();
        // The log storage test runs against the primary's cluster, so the directory is made on its
        // hosts too.
        mountOnHosts(primary.getClusterId(), url);
        assertThat(standbyService.testLogBackupStorageConfig(primary.getId(),
                new TestLogBackupStorageParam(primary.getId(), null)).getValid()).isTrue();
    }

    /** J3 (log backup): the standby is restored from the primary's backup and replays its archive. */
    @Test
    void createsLogBackupStandby() {
        // The helper backs up the primary first, because a log backup standby is restored from
        // that backup.
        ObTenantEntity standby = logBackupStandby();

        assertThat(standby.getRole()).isEqualTo(TenantRole.STANDBY);
        assertThat(standby.getStatus()).isEqualTo(TenantStatus.NORMAL);
        assertThat(standby.getLogTransportMode()).isEqualTo(LogTransportMode.LOG_BACKUP);
        // The cluster is expected to give the restored tenant a positive tenant id.
        assertThat(standby.getObTenantId()).isPositive();
        // The archive path is read live from the primary's cluster through its running log backup
        // task.
        String archive = obOperatorFactory.createTenantOperator(standby.getPrimaryTenant().getClusterId())
                .getDoingLogBackupTask(primaryOf(standby).getObTenantId()).orElseThrow().getPath();
        assertThat(restoreSource(standby).getType()).isEqualTo(ObLogRestoreType.LOCATION);
        // Equality here, where the network case used startsWith: the restore source is exactly the
        // primary's archive path.
        assertThat(restoreSource(standby).getValue()).isEqualTo(archive);
        assertThat(syncStatuses(standby)).containsOnly(SyncStatus.NORMAL);
    }

    /** J12 (log backup): the standby starts its own archive, turns primary, and the old primary replays it. */
    @Test
    void switchesOverLogBackupStandby() {
        ObTenantEntity standby = logBackupStandby();
        ObTenantEntity primary = primaryOf(standby);
        SwitchoverObTenantParam param = SwitchoverObTenantParam.builder().tenantId(primary.getId())
                .standbyTenantId(standby.getId()).build();
        // With no archive on the standby, the old primary would have nothing to replay after the
        // swap, so switchover is refused.
        assertCode(() -> standbyService.switchoverObTenant(primary.getId(), param),
                ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_NOT_ON);
        String url = "file:///data/nfs/" + uniqueName("arch");
        // The directory is made on the old primary's hosts, because after the swap they read the
        // new primary's archive.
        mountOnHosts(primary.getClusterId(), url);
        // Asking for the archive to be started as part of the switchover is what clears the
        // refusal above.
        param.setStartLogBackup(true);
        param.setBackupConfig(BackupConfigParam.builder().useCustomStorage(true)
                .backupStorageType(BackupStorageType.BACKUP_STORAGE_FILE).logBackupUrl(url).build());

        awaitSuccess(standbyService.switchoverObTenant(primary.getId(), param));

        assertPair(standby, primary);
        assertThat(restoreSource(primary).getType()).isEqualTo(ObLogRestoreType.LOCATION);
        // The new archive sits in its own directory under the url given, with a name that contains
        // the tenant's name.
        assertThat(restoreSource(primary).getValue()).startsWith(url + "/").contains(standby.getName());
        assertThat(syncStatuses(primary)).containsOnly(SyncStatus.NORMAL);
    }

    /** J4: the tenant's archive runs into its own directory under the url given, kept in the metadb. */
    @Test
    void startsLogBackup() {
        ObTenantEntity tenant = newTenant(newCluster(OB_VERSION, 1, 1), uniqueName("t"), TenantMode.MYSQL);
        BackupConfigParam param = BackupConfigParam.builder().useCustomStorage(true)
                .backupStorageType(BackupStorageType.BACKUP_STORAGE_FILE).build();
        // FILE storage with no url is rejected as an illegal argument.
        assertCode(() -> standbyService.startLogBackup(tenant.getId(), param), ErrorCodes.COMMON_ILLEGAL_ARGUMENT);
        // A null config has no strategy to fall back on for this tenant, so it fails with the
        // not-set code.
        assertCode(() -> standbyService.startLogBackup(tenant.getId(), null),
                ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET);
        String url = "file:///data/nfs/" + uniqueName("arch");
        param.setLogBackupUrl(url);

        // The same param object, now carrying the url.
        awaitSuccess(standbyService.startLogBackup(tenant.getId(), param));

        String stored = logBackupStorageRepository.findByTenantId(tenant.getId()).orElseThrow().getLogBackupStorageUrl();
        // The stored url is a subdirectory of the one given, with the tenant's name in it.
        assertThat(stored).startsWith(url + "/").contains(tenant.getName());
        // The live running task must write to exactly the path stored in the metadb.
        assertThat(obOperatorFactory.createTenantOperator(tenant.getClusterId())
                .getDoingLogBackupTask(tenant.getObTenantId())).hasValueSatisfying(
                        task -> assertThat(task.getPath()).isEqualTo(stored));
        assertThat(tenantDaoManager.nullSafeGetTenant(tenant.getId()).getStatus()).isEqualTo(TenantStatus.NORMAL);
    }

    /** J5: a full backup by the tenant's strategy ends as a successful backup set, the archive running. */
    @Test
    void startsFullBackup() {
        ObTenantEntity tenant = newTenant(newCluster(OB_VERSION, 1, 1), uniqueName("t"), TenantMode.MYSQL);
        // Without a strategy, a full backup has no storage to use.
        assertCode(() -> standbyService.startFullBackup(tenant.getId()),
                ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET);

        String url = backUp(tenant);

        assertThat(backupSetRepository.findByTenantIdAndStatusOrderByEndTimeAsc(tenant.getId(),
                BackupSetEntity.Status.SUCCESSFUL)).singleElement().satisfies(
                        set -> assertThat("file:///" + set.getDataPath()).startsWith(url + "/"));
        // The archive keeps running after the full backup ends.
        assertThat(obOperatorFactory.createTenantOperator(tenant.getClusterId())
                .getDoingLogBackupTask(tenant.getObTenantId())).isPresent();
    }

    /** J6: type and url of the strategy's storage, without secrets; none without a strategy. */
    @Test
    void showsBackupStorage() {
        ObTenantEntity tenant = newTenant(newCluster(OB_VERSION, 1, 1), uniqueName("t"), TenantMode.MYSQL);
        // A tenant with no strategy gets null, not an error.
        assertThat(standbyService.getBackupStorageDisplayInfo(tenant.getId())).isNull();
        String url = saveStrategy(tenant);

        BackupStorageDisplayInfo info = standbyService.getBackupStorageDisplayInfo(tenant.getId());

        assertThat(info.getLogStorageMode()).isEqualTo(LogStorageMode.SAME_AS_DATA.name());
        assertThat(info.getBackupStorageBaseInfo().getStorageUrl()).isEqualTo(url);
        assertThat(info.getBackupStorageBaseInfo().getBackupStorageType()).isEqualTo(BackupStorageType.BACKUP_STORAGE_FILE);
        // Null because the strategy from saveStrategy carries no separate log storage.
        assertThat(info.getLogBackupStorageBaseInfo()).isNull();
        // An unknown tenant id throws NotFoundException.
        assertThatThrownBy(() -> standbyService.getBackupStorageDisplayInfo(-1L)).isInstanceOf(NotFoundException.class);
    }

    /** A primary tenant in a new cluster and its network standby, made by the job, in another new cluster. */
    private ObTenantEntity standby(String obVersion) {
        ObTenantEntity primary = newTenant(newCluster(obVersion, 1, 1), uniqueName("p"), TenantMode.MYSQL);
        return createStandby(primary, newCluster(obVersion, 1, 1), LogTransportMode.NETWORK);
    }

    /**
     * Creates a standby of the primary in the given cluster with the given transport, waits for
     * the job, and returns the new metadb row.
     */
    private ObTenantEntity createStandby(ObTenantEntity primary, ObClusterEntity cluster, LogTransportMode mode) {
        String name = uniqueName("s");
        // The standby gets a fresh unique name, so the lookup below can find it in the target
        // cluster.
        awaitSuccess(standbyService.createStandbyTenant(cluster.getId(), createParam(primary, cluster, name, mode)));
        // orElseThrow fails the test if the finished job left no tenant of that name in the target
        // cluster.
        return tenantDaoManager.listTenant(cluster.getId()).stream().filter(t -> name.equals(t.getName()))
                .findFirst().orElseThrow();
    }

    /**
     * Builds a create request for the target cluster. Each of its zones gets a full replica and
     * one unit of a freshly saved spec (1 to 2 CPUs, 4 GiB memory, 10 GiB disk), and no extra
     * parameters are set.
     */
    private CreateStandbyTenantParam createParam(ObTenantEntity primary, ObClusterEntity cluster, String name,
            LogTransportMode mode) {
        String spec = uniqueName("spec");
        unitSpecRepository.save(ObUnitSpecEntity.builder().name(spec).maxCpu(2.0).minCpu(1.0)
                .maxMemorySize(4L << 30).minMemorySize(4L << 30).dataDiskQuota(10L << 30).build());
        // The zones come from the target cluster's metadb row, so the request fits any cluster
        // shape newCluster gives.
        List<ZoneParam> zones = clusterDaoManager.nullSafeGetCluster(cluster.getId()).getZones().stream()
                .map(ObZoneEntity::getName).map(z -> ZoneParam.builder().name(z).replicaType(ReplicaType.FULL)
                        .resourcePool(ResourcePoolParam.builder().unitSpecName(spec).unitCount(1L).build()).build())
                .collect(Collectors.toList());
        return CreateStandbyTenantParam.builder().primaryTenantId(primary.getId()).name(name).logTransportMode(mode)
                .zones(zones).parameters(List.of()).build();
    }

    /** A backed up primary and its standby restored by the job in another cluster (log backup transport). */
    private ObTenantEntity logBackupStandby() {
        // The primary and the standby are made in two separate new clusters.
        ObTenantEntity primary = newTenant(newCluster(OB_VERSION, 1, 1), uniqueName("p"), TenantMode.MYSQL);
        // The backup must finish before the standby is created, since creation restores from it.
        backUp(primary);
        return createStandby(primary, newCluster(OB_VERSION, 1, 1), LogTransportMode.LOG_BACKUP);
    }

    /** A physical backup strategy of the tenant into a new file storage; its url. */
    private String saveStrategy(ObTenantEntity tenant) {
        // A fresh unique directory keeps tests apart when they share the same file storage.
        String url = "file:///data/nfs/" + uniqueName("bak");
        BackupStrategyEntity strategy = new BackupStrategyEntity();
        strategy.setClusterId(tenant.getClusterId());
        strategy.setTenantId(tenant.getId());
        strategy.setBackupMode(BackupMode.PHYSICAL_BACKUP);
        // The config JSON holds only base storage info. Other tests depend on this to see the log
        // storage mode as SAME_AS_DATA and no log storage info.
        strategy.setStorageConfigJson(JsonUtils.toJsonString(ObBackupServiceStorageConfig.builder()
                .obBackupStorageBaseInfo(ObBackupStorageBaseInfo.builder().storageUrl(url)
                        .backupStorageType(BackupStorageType.BACKUP_STORAGE_FILE).build()).build()));
        backupStrategyRepository.save(strategy);
        return url;
    }

    /** The strategy and a full backup (J5) with the archive kept running; the storage url. */
    private String backUp(ObTenantEntity tenant) {
        // The strategy must exist before the full backup, which reads its storage from it.
        String url = saveStrategy(tenant);
        awaitSuccess(standbyService.startFullBackup(tenant.getId()));
        return url;
    }

    /**
     * Starts an archive into a fresh file url without saving a strategy. This is enough for the
     * restore source, recovery delay and log backup precheck steps.
     */
    private void startLogBackup(ObTenantEntity tenant) {
        awaitSuccess(standbyService.startLogBackup(tenant.getId(), BackupConfigParam.builder().useCustomStorage(true)
                .backupStorageType(BackupStorageType.BACKUP_STORAGE_FILE)
                .logBackupUrl("file:///data/nfs/" + uniqueName("arch")).build()));
    }

    /** The storage directory as an NFS mount seen on each host of the cluster (agent stand-in folder). */
    private void mountOnHosts(Long clusterId, String url) {
        for (ObServerEntity server : clusterDaoManager.nullSafeGetCluster(clusterId).getServers()) {
            try {
                // createDirectories does nothing if the path already exists, so mounting the same
                // url twice is harmless.
                Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "ocp-agent-stub",
                        server.getIp(), "fs", url.replaceFirst("^file://", "").substring(1)));
            } catch (java.io.IOException e) {
                // Wrapped so that callers need no throws clause.
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    /** Stops every observer of the cluster and waits until the cluster sees them gone (heartbeat). */
    private void stopCluster(Long clusterId) {
        // The cluster operator is made before the servers are stopped, and is then used to poll
        // their status.
        ClusterOperator operator = obOperatorFactory.createClusterOperator(clusterId);
        // Each server's observer process is stopped through the agent on its host, on SVR_PORT.
        clusterDaoManager.nullSafeGetCluster(clusterId).getServers().forEach(s -> remoteExecutorFactory
                .createAgentExecutor(s.getHostId())
                .stopObServerProcess(StopObServerProcessRequest.builder().port(SVR_PORT).build()));
        // The wait is bounded at 10,000 ms from now.
        long deadline = System.currentTimeMillis() + 10_000;
        while (operator.listServers().stream().anyMatch(s -> "ACTIVE".equals(s.getStatus()))) {
            // Fails the test, instead of looping forever, once servers are still ACTIVE after the
            // deadline.
            assertThat(System.currentTimeMillis()).as("servers of cluster %d still active", clusterId)
                    .isLessThan(deadline);
            // Polls every 200,000,000 ns, that is 200 ms.
            LockSupport.parkNanos(200_000_000L);
        }
    }

    /**
     * Checks that the first tenant is a primary with no primary link and the second a standby
     * linked to it. The roles are checked both in the metadb and live, and both rows must be
     * NORMAL. Callers pass the expected primary first.
     */
    private void assertPair(ObTenantEntity primary, ObTenantEntity standby) {
        // Both rows are re-read, since the entities passed in hold state from before the job.
        ObTenantEntity p = tenantDaoManager.nullSafeGetTenant(primary.getId());
        ObTenantEntity s = tenantDaoManager.nullSafeGetTenant(standby.getId());
        assertThat(p.getRole()).isEqualTo(TenantRole.PRIMARY);
        assertThat(p.getPrimaryTenant()).isNull();
        assertThat(s.getRole()).isEqualTo(TenantRole.STANDBY);
        assertThat(s.getPrimaryTenant().getId()).isEqualTo(primary.getId());
        assertThat(List.of(p, s)).extracting(ObTenantEntity::getStatus).containsOnly(TenantStatus.NORMAL);
        assertThat(obTenant(primary).getTenantRole()).isEqualTo(TenantRole.PRIMARY);
        assertThat(obTenant(standby).getTenantRole()).isEqualTo(TenantRole.STANDBY);
    }

    /**
     * Re-reads the primary by the standby's link, giving its current row rather than the object
     * held on the standby.
     */
    private ObTenantEntity primaryOf(ObTenantEntity standby) {
        return tenantDaoManager.nullSafeGetTenant(standby.getPrimaryTenant().getId());
    }

    private ObTenant obTenant(ObTenantEntity tenant) {
        return obOperatorFactory.createTenantOperator(tenant.getClusterId()).getTenant(tenant.getObTenantId());
    }

    private ObLogRestoreSource restoreSource(ObTenantEntity tenant) {
        return obOperatorFactory.createTenantOperator(tenant.getClusterId()).getLogRestoreSource(tenant.getObTenantId());
    }

    private List<SyncStatus> syncStatuses(ObTenantEntity tenant) {
        // Returns one sync status per log stream the standby's cluster reports for the tenant.
        return obOperatorFactory.createTenantOperator(tenant.getClusterId()).getLogRestoreStatus(tenant.getObTenantId())
                .stream().map(ObLsLogRestoreStatus::getSyncStatus).collect(Collectors.toList());
    }
}
